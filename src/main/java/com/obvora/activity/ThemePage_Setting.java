/*
 * Lets the user set a theme column count from 1 to 4 and a total, stored as iThemeColumn and
 * iThemeTotal on the application object. The total picker's range follows the column count, from
 * columns×32 to columns×128. onValueChange resets that range whenever the column picker moves.
 * Back broadcasts "Refresh Screen" under "ThemePage.Receiver" before the activity closes.
 */
package com.obvora.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

public class ThemePage_Setting extends SherlockFragmentActivity implements NumberPicker.OnValueChangeListener {
    private ObvoRa_Data _AppData;

    private NumberPicker columnPicker;
    private NumberPicker totalPicker;

    /**
     * Lines per column. It sets the total picker's minimum, and four times it sets the maximum.
     */
    private int MAX_LINE = 32;  // 고정

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.themepage_set);
        _AppData = (ObvoRa_Data)getApplication();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.theme_info));
        actionBar.setDisplayHomeAsUpEnabled(true);

        this.columnPicker = (NumberPicker)findViewById(R.id.numberPicker);
        columnPicker.setOnValueChangedListener(this);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values
        // change only by scrolling.
        columnPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        columnPicker.setMinValue(1);
        columnPicker.setMaxValue(4);
        columnPicker.setValue(_AppData.iThemeColumn);

        this.totalPicker = (NumberPicker)findViewById(R.id.totalPicker);
        totalPicker.setOnValueChangedListener(this);
        totalPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Example: 2 columns give a total range of 64 to 256.
        totalPicker.setMinValue(_AppData.iThemeColumn * MAX_LINE);
        totalPicker.setMaxValue(_AppData.iThemeColumn * MAX_LINE * 4);
        totalPicker.setValue(_AppData.iThemeTotal);
    }

    @Override
    public void onBackPressed() {
        _AppData.sendBroadcast("ThemePage.Receiver", "MsgType", "Refresh Screen");
        super.onBackPressed();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int iGetID = picker.getId();
        if(iGetID == R.id.numberPicker) {
            _AppData.iThemeColumn = newVal;
            // NumberPicker clamps its value into each new bound, so iThemeTotal then reads the
            // clamped value. Example: total 40 with columns going 1 to 3 becomes 96; total 500
            // going 4 to 1 becomes 128.
            totalPicker.setMinValue(newVal * MAX_LINE);
            totalPicker.setMaxValue(newVal * MAX_LINE * 4);
            _AppData.iThemeTotal = totalPicker.getValue();
        }
        else if(iGetID == R.id.totalPicker) {
            // The total picker only reports values already inside its current range.
            _AppData.iThemeTotal = newVal;
        }
    }
}
