/*
 * Loads a single page into the layout's WebView under an action-bar title, and the up button acts
 * as Back. onCreate reads getPageURL and getTitleID, so subclasses change the default page and
 * title just by overriding those two methods. A "URL" extra in the starting intent takes
 * precedence over the default page.
 */
package com.obvora.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

/**
 * Shows the "URL" extra in a WebView; without it (the start popup) the popup board.
 * SettingPage_Link and SettingPage_Etc supply their own board page and title.
 */
public class ObvoRa_Web extends SherlockFragmentActivity {
	private ObvoRa_Data _AppData;

	private WebView webView;

	/** Page loaded when no "URL" extra is given */
	protected String getPageURL() {
		return "http://board.example/bbs/board.php?bo_table=AppPopup";
	}

	/** Action-bar title */
	protected int getTitleID() {
		return R.string.web_info;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button, enabled in onCreate, behaves like the Back key; the superclass
			// still receives the item afterwards.
			case android.R.id.home:
				onBackPressed();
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

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.obvora_web);
		_AppData = (ObvoRa_Data)getApplication();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(getTitleID()));
		actionBar.setDisplayHomeAsUpEnabled(true);

		webView = (WebView)findViewById(R.id.webView);
		// The view returned by the application's SetWebView is the one used from here on, so the
		// field is reassigned rather than kept from findViewById.
		webView = _AppData.SetWebView(webView, true);

		String sURL = getPageURL();
		Intent intent = getIntent();
		// The extra replaces the subclass default only when it is present, and it first passes
		// through the application's isNull.
		if (intent != null && intent.hasExtra("URL"))
			sURL = _AppData.isNull(intent.getStringExtra("URL"));

		webView.loadUrl(sURL);
	}
}
