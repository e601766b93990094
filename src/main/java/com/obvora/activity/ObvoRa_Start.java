/*
 * Start screen that shows two notice pages in web views. The OK button registers the user through
 * the shared application object, shows a toast, opens SettingPage_Info and closes this screen. The
 * up button only finishes, so the user is not registered.
 */
package com.obvora.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

public class ObvoRa_Start extends SherlockFragmentActivity implements View.OnClickListener
{
	private ObvoRa_Data _AppData;
	
	private WebView webView1;
	private WebView webView2;
	private ImageButton btnOk;
	
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		switch (item.getItemId())
		{
			// Calls finish directly; insertUser runs only from the OK button.
			case android.R.id.home:	finish(); break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setContentView(R.layout.obvora_start);
		
		_AppData = (ObvoRa_Data) getApplication();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.fingetstory_start));
		
		webView1 = (WebView) findViewById(R.id.webView1);
		webView2 = (WebView) findViewById(R.id.webView2);
		btnOk = (ImageButton) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		
		webView1.loadUrl("http://story-app.example/bbs/board.php?bo_table=AppNotice&wr_id=6");
		webView2.loadUrl("http://story-app.example/bbs/board.php?bo_table=AppNotice&wr_id=10");
	}

	public void onClick(View v)
	{
		if(v.getId() == R.id.btnOk)
		{
			// Registration happens before the toast and before the settings screen opens.
			_AppData.insertUser();
			Toast.makeText(this, getString(R.string.system_user_regist), Toast.LENGTH_LONG).show();
			
			// onClick already runs on the UI thread, so runOnUiThread runs this Runnable at once,
			// and startActivity is called before the finish below.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Intent intent = new Intent(ObvoRa_Start.this, SettingPage_Info.class);
					if(intent != null) startActivity(intent);
				}
			});
			
			// Closes the start screen, so going back from the settings screen does not land here
			// again.
			finish();
		}
	}
}
