/*
 * Single-field text editor: it shows a title and starting text from the intent, plus a web view
 * with a default image or a URL given by the intent, and returns the edited text when the user
 * goes back. The text is returned under the "Data" extra, and the result code repeats the caller's
 * "Key" extra.
 */
package com.obvora.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

public class ObvoRa_Input extends SherlockFragmentActivity {
	
	private ObvoRa_Data _AppData;
	
	/**
	 * Sent back as the result code; 0 if the intent has no "Key".
	 */
	private int iKey;
	
	private TextView txtTitle;
	private EditText editInput;
	private WebView webView;
	
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:		onBackPressed();			break;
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
		
		setContentView(R.layout.obvora_input);
		
		_AppData = (ObvoRa_Data) getApplication();
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.input_data));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		editInput = (EditText) findViewById(R.id.editInput);
		webView = (WebView) findViewById(R.id.webView);
		// SetWebView returns the view to use, so the field is reassigned from its result.
		webView = _AppData.SetWebView(webView, false);
		// Shown first, and replaced only when the intent supplies a non-empty URL.
		webView.loadUrl("http://story-app.example/img/about.jpg");			// Default URL
		
		Intent intent = getIntent();
		if(intent != null)
		{
			iKey = intent.getIntExtra("Key", 0);
			txtTitle.setText(intent.getStringExtra("Title"));
			editInput.setText(intent.getStringExtra("Data"));
			
			// An empty "URL" extra keeps the default page.
			if(!intent.getStringExtra("URL").equals("")) webView.loadUrl(intent.getStringExtra("URL"));
		}
	}

	public void onBackPressed()
	{
    	// Hides the keyboard before the screen closes.
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
   		imm.hideSoftInputFromWindow(editInput.getWindowToken(), 0);
   		
        Intent intent = new Intent();
    	intent.putExtra("Data", editInput.getText().toString());
    	// The result must be set before super.onBackPressed finishes the activity; the text is
    	// returned even when it was not changed.
    	setResult(iKey, intent);
		super.onBackPressed();
	}
}
