/*
 * Starts a view intent on the store's details URI for the com.obvora package, then finishes in
 * onCreate, so this activity sets no content and does not stay behind the store.
 */
package com.obvora.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** Opens this app's store page and closes. */
public class SettingPage_Market extends SherlockFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.obvora"));
		startActivity(intent);

		finish();
	}
}
