/*
 * Settings hub: six image buttons each open a separate settings screen, and two images open web
 * pages in a browser through ACTION_VIEW. The info button shows the user's picture, which
 * _AppData.imgLoader loads from sSystemURL plus sPhonePicture. A receiver registered in onCreate
 * and removed in onDestroy reloads that picture when a "Refresh Screen" message arrives;
 * SettingPage_Info sends this after saving the profile. Because the receiver lives as long as the
 * activity, the picture is refreshed even while another screen is on top.
 */
package com.obvora.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

public class SettingPage extends SherlockFragmentActivity implements View.OnClickListener {
	private ObvoRa_Data _AppData;
	private ImageButton btnInfo, btnWeb, btnSetting, btnMarket, btnLink, btnEtc;
	private ImageView imgView1, imgView2;
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Home simply closes this screen; no broadcast is sent from here.
            	finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		/** Hide Soft Keyboard */
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
		setContentView(R.layout.settingpage);		
		
		/** Data Definition */
		_AppData = (ObvoRa_Data)getApplication();
		
		/** Set Receiver */
		registerReceiver(settingPageReceiver, new IntentFilter("SettingPage.Receiver"));	
		
		/** ActionBar Set */
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.setting_info));
		actionBar.setDisplayHomeAsUpEnabled(true);		
	
		/** Button OnClick Set */
		btnInfo = (ImageButton)findViewById(R.id.btnInfo);
		btnWeb = (ImageButton)findViewById(R.id.btnWeb);
		btnSetting = (ImageButton)findViewById(R.id.btnSetting);
		btnMarket = (ImageButton)findViewById(R.id.btnMarket);
		btnLink = (ImageButton)findViewById(R.id.btnLink);
		btnEtc = (ImageButton)findViewById(R.id.btnEtc);
		btnInfo.setOnClickListener(this);
		btnWeb.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		btnMarket.setOnClickListener(this);
		btnLink.setOnClickListener(this);
		btnEtc.setOnClickListener(this);
		
		/** ImageView Set */
		imgView1 = (ImageView)findViewById(R.id.imageView1);
		imgView1.setOnClickListener(this);
		imgView2 = (ImageView)findViewById(R.id.imageView2);
		imgView2.setOnClickListener(this);		
		
		/** Display User Picture */
		_AppData.imgLoader.displayImage(ObvoRa_Data.sSystemURL + _AppData.sPhonePicture, btnInfo);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registerReceiver in onCreate so the receiver does not outlive the
		// activity.
		unregisterReceiver(settingPageReceiver);
	}
	
	private BroadcastReceiver settingPageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String sMsgType = intent.getStringExtra("MsgType");				

				// Only "Refresh Screen" is acted on; any other or absent message type is ignored.
				if (_AppData.isNull(sMsgType).equals("Refresh Screen")) {					
					/** Display User Picture */
					_AppData.imgLoader.displayImage(ObvoRa_Data.sSystemURL + _AppData.sPhonePicture, btnInfo);
				}
			}
		}
	};

	@Override
	public void onClick(View view) {	
		// One listener serves all eight views, so they are told apart by view id.
		int getID = view.getId();

		if (getID == R.id.btnInfo) {
			/** Go Info */
			final Intent intent = new Intent(SettingPage.this, SettingPage_Info.class);
			if (intent != null)				
				startActivity(intent);
		} else if (getID == R.id.btnWeb) {
			/** Go Web */
			Intent intent = new Intent(SettingPage.this, SettingPage_Web.class);
			if (intent != null)
				startActivity(intent);			
		} else if (getID == R.id.btnSetting) {
			/** Go Setting */
			Intent intent = new Intent(SettingPage.this, SettingPage_Setting.class);
			if (intent != null)
				startActivity(intent);				
		} else if (getID == R.id.btnMarket) {
			/** Go Market */
			Intent intent = new Intent(SettingPage.this, SettingPage_Market.class);
			if (intent != null)
				startActivity(intent);		
		} else if (getID == R.id.btnLink) {
			/** Go Link */
			Intent intent = new Intent(SettingPage.this, SettingPage_Link.class);
			if (intent != null)
				startActivity(intent);				
		} else if (getID == R.id.btnEtc) {
			/** Go Etc */
			Intent intent = new Intent(SettingPage.this, SettingPage_Etc.class);
			if (intent != null)
				startActivity(intent);				
		} else if (getID == R.id.imageView1) {
			// Opens the page in whichever app handles web links, outside this application.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.studio-a.example/"));
			startActivity(intent);
		} else if (getID == R.id.imageView2) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.partner-b.example"));
			startActivity(intent);		
		}
	}		
}
