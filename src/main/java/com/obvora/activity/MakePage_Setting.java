/*
 * Shows the page-making options and writes each choice straight into the shared ObvoRa_Data
 * application object. onCreate checks the radio button matching each stored value of iInputType,
 * iOutLine and iAutoPlay, and onClick changes the matching field as soon as a button is tapped.
 * Leaving by back or the home arrow broadcasts "Refresh Screen" to "MakePage.Receiver", so the
 * make screen can apply the new values.
 */
package com.obvora.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

public class MakePage_Setting extends SherlockFragmentActivity implements 
	View.OnClickListener
{
	private ObvoRa_Data _AppData;
	private RadioGroup radioBox, radioInput, radioPlay;
	private RadioButton radioSingle, radioMulti;
	private RadioButton radioBox1, radioBox2, radioBox3;
	private RadioButton radioPlay1, radioPlay2;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
    		default:
    			break;
    	}		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent){
		super.onActivityResult(_requestCode, _resultCode, _intent);		
	}    
	
	@Override
	public void onConfigurationChanged(Configuration _config) {
		super.onConfigurationChanged(_config);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	
    	setContentView(R.layout.makepage_set);
    	_AppData = (ObvoRa_Data)getApplication();
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.theme_info));
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        radioInput = (RadioGroup)findViewById(R.id.radioInput);
        
        radioSingle = (RadioButton)findViewById(R.id.radioSingle);
        radioSingle.setOnClickListener(this);
        
        radioMulti = (RadioButton)findViewById(R.id.radioMulti);
        radioMulti.setOnClickListener(this);
        
        // Any nonzero input type is shown as the multi option, not only 1.
        if (_AppData.iInputType == 0)
        	radioInput.check(R.id.radioSingle);
        else
        	radioInput.check(R.id.radioMulti);
        radioBox = (RadioGroup)findViewById(R.id.radioBox);
        
        radioBox1 = (RadioButton)findViewById(R.id.radioBox1);
        radioBox1.setOnClickListener(this);
        
        radioBox2 = (RadioButton)findViewById(R.id.radioBox2);
        radioBox2.setOnClickListener(this);
        
        radioBox3 = (RadioButton)findViewById(R.id.radioBox3);
        radioBox3.setOnClickListener(this);
        
        // Only 0, 1 and 2 map to a button; any other outline value leaves the group with nothing
        // checked.
        if (_AppData.iOutLine == 0)
        	radioBox.check(R.id.radioBox1);
        else if (_AppData.iOutLine == 1)
        	radioBox.check(R.id.radioBox2);
        else if (_AppData.iOutLine == 2)
        	radioBox.check(R.id.radioBox3);
        radioPlay = (RadioGroup)findViewById(R.id.radioPlay);
        
        radioPlay1 = (RadioButton)findViewById(R.id.radioPlay1);
        radioPlay1.setOnClickListener(this);
        
        radioPlay2 = (RadioButton)findViewById(R.id.radioPlay2);
        radioPlay2.setOnClickListener(this);
        
        // Auto-play is shown only for 0 or 1; other values leave neither button checked.
        if (_AppData.iAutoPlay == 0)
        	radioPlay.check(R.id.radioPlay1);
        else if (_AppData.iAutoPlay == 1)
        	radioPlay.check(R.id.radioPlay2);
    }
	
    @Override
    public void onBackPressed() {
    	// As with the load screen, the home arrow also ends up here, so either way out sends the
    	// refresh.
    	_AppData.sendBroadcast("MakePage.Receiver", "MsgType", "Refresh Screen");
		super.onBackPressed();
    }
	
	@Override
	public void onClick(View view) {
		// Buttons are handled individually rather than by a group change listener, so a value
		// changes only on a user tap and not when onCreate calls check().
		switch (view.getId()){
			case R.id.radioSingle:
				_AppData.iInputType = 0;
				break;
			case R.id.radioMulti:
				_AppData.iInputType = 1;
				break;
			case R.id.radioBox1:
				_AppData.iOutLine = 0;
				break;
			case R.id.radioBox2:
				_AppData.iOutLine = 1;
				break;
			case R.id.radioBox3:
				_AppData.iOutLine = 2;
				break;
			case R.id.radioPlay1:
				_AppData.iAutoPlay = 0;
				break;
			case R.id.radioPlay2:
				_AppData.iAutoPlay = 1;
				break;
			default:
				break;
		}
	}
}
