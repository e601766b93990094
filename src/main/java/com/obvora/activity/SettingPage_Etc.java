/*
 * Keeps all of ObvoRa_Web's loading and navigation and changes only the default page and the title
 * string.
 */
package com.obvora.activity;

import com.obvora.R;

/** ObvoRa_Web on the help board. */
public class SettingPage_Etc extends ObvoRa_Web {
	@Override
	protected String getPageURL() {
		return "http://board.example/bbs/board.php?bo_table=AppHelp";
	}

	@Override
	protected int getTitleID() {
		return R.string.help_info;
	}
}
