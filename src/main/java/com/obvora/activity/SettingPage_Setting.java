/*
 * Shows a list of four localized page names and, when a row is tapped, starts the settings
 * activity at the same position in settingArray. sTitleArray and settingArray are parallel: row i
 * must name the class at index i, so reordering or adding a page means changing both arrays
 * together.
 */
package com.obvora.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;

/**
 * Lists the settings screens of the four pages (rows in page order: theme, story, phone, make)
 * and opens the one tapped.
 */
public class SettingPage_Setting extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {
	private ListView listView;

	/**
	 * onItemClick indexes this array by list position, so its order and length must match
	 * sTitleArray in onCreate; otherwise a tap opens the wrong screen or runs past the end.
	 */
	private Class<?> settingArray[] = {
			ThemePage_Setting.class, StoryPage_Setting.class, PhonePage_Setting.class, MakePage_Setting.class
	};

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button enabled in onCreate acts as Back, and the item still goes on to the
			// superclass.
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
		setContentView(R.layout.settingpage_setting);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.setting_info));
		actionBar.setDisplayHomeAsUpEnabled(true);

		String sTitleArray[] = {
				getString(R.string.Theme_Page), getString(R.string.Story_Paage),
				getString(R.string.Phone_Page), getString(R.string.Make_Page)
		};

		this.listView = (ListView)findViewById(R.id.listView);
		// Each row inflates listview_item and shows its title in txtItem.
		this.listView.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_item, R.id.txtItem, sTitleArray));
		this.listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the tapped row, from 0 to 3; for example, row 2 opens PhonePage_Setting.
		Intent intent = new Intent(SettingPage_Setting.this, settingArray[position]);
		if (intent != null)
			startActivity(intent);
	}
}
