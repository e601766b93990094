/*
 * Edits up to five memo texts taken from pContents.sTxtMemo, where a null entry hides its field,
 * label and separator line. The host activity's iObjectID, 21 to 25, picks which field gets focus.
 * On back press, the text of each shown field is written to the content object whose ID is 21 plus
 * its index.
 */
package com.obvora;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obvora.activity.MakePage_Input;
import com.obvora.common.ObvoRa_Data;
import com.obvora.common.PageContents;

public class Make_MemoPage extends Fragment {
	private View rootView = null;
	/**
	 * Five slots filled by makeScreen; hidden fields are stored too, just with visibility GONE.
	 */
	private EditText[] edText = null;

	private ObvoRa_Data _AppData = null;
	
	/**
	 * Read from the host in onCreateView, so the host must be a MakePage_Input or the cast throws
	 * ClassCastException.
	 */
	private int iObjectID;
	
	private FragmentActivity mainActivity = null;

	/**
	 * Returns the edit view whether shown or hidden, so every slot is filled; an iLineID of 0
	 * means the field has no separator line to hide.
	 */
	private EditText setContentStatus(final int iEditID, final int iViewID, final int iLineID, final String sData) {
		EditText ed = (EditText) rootView.findViewById(iEditID);
		
		if (sData != null) {
			ed.setText(sData);
		}
		else {
			ed.setVisibility(View.GONE);
			TextView txtView = (TextView) rootView.findViewById(iViewID);
			txtView.setVisibility(View.GONE);
			
			if (iLineID != 0) {
				View line = rootView.findViewById(iLineID);
				line.setVisibility(View.GONE);
			}
		}

		return ed;
	}

	private void makeScreen() {
		if (mainActivity != null) {
			// This code will always run on the UI thread, therefore is safe to modify UI elements.
			mainActivity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
					edText[0] = setContentStatus(R.id.edText1, R.id.txtView1, R.id.line1, _AppData.pContents.sTxtMemo[0]);
					// Only the field matching iObjectID gets focus; any other value leaves focus
					// where the layout puts it.
					if (iObjectID == 21)
						edText[0].requestFocus();

					edText[1] = setContentStatus(R.id.edText2, R.id.txtView2, R.id.line2, _AppData.pContents.sTxtMemo[1]);
					if (iObjectID == 22)
						edText[1].requestFocus();
		
					edText[2] = setContentStatus(R.id.edText3, R.id.txtView3, R.id.line3, _AppData.pContents.sTxtMemo[2]);
					if (iObjectID == 23)
						edText[2].requestFocus();
		
					edText[3] = setContentStatus(R.id.edText4, R.id.txtView4, R.id.line4, _AppData.pContents.sTxtMemo[3]);
					if (iObjectID == 24)
						edText[3].requestFocus();
		
					// The last field has no separator line, hence 0.
					edText[4] = setContentStatus(R.id.edText5, R.id.txtView5, 0, _AppData.pContents.sTxtMemo[4]);
					if (iObjectID == 25)
						edText[4].requestFocus();
			    }
			});
		}
	}

	/**
	 * An ID with no content object is ignored.
	 */
	public void setMemoData(int iID, String sData) {
		PageContents.ContentObject pObject = _AppData.pContents.searchContent(iID);
		if (pObject != null) {
			pObject.sData = sData;
			_AppData.pContents.setData(pObject);
		}
	}

	/**
	 * Uses the same null checks as makeScreen, so only shown fields are saved, and it needs
	 * makeScreen to have filled edText first. Text goes into content objects 21 to 25, not into
	 * the sTxtMemo array.
	 */
	public void setScreenData() {
		if (mainActivity != null) {
			// This code will always run on the UI thread, therefore is safe to modify UI elements.
			mainActivity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
					if (_AppData.pContents.sTxtMemo[0] != null) {
						setMemoData(21, edText[0].getText().toString());
					}
				
					if (_AppData.pContents.sTxtMemo[1] != null) {
						setMemoData(22, edText[1].getText().toString());
					}
				
					if (_AppData.pContents.sTxtMemo[2] != null) {
						setMemoData(23, edText[2].getText().toString());
					}
				
					if (_AppData.pContents.sTxtMemo[3] != null) {
						setMemoData(24, edText[3].getText().toString());
					}
				
					if (_AppData.pContents.sTxtMemo[4] != null) {
						setMemoData(25, edText[4].getText().toString());
					}
			    }
			});
		}
	}

	public void saveData() {
		setScreenData();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.make_memopage, container, false); 
	    
		mainActivity = getActivity();
		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		_AppData = (ObvoRa_Data) mainActivity.getApplication();
		iObjectID = ((MakePage_Input) mainActivity).iObjectID;

		// Size 5 matches sTxtMemo indexes 0 to 4 used in makeScreen.
		edText = new EditText[5];

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
		// Runs after onCreateView has set rootView, _AppData and edText, which makeScreen needs.
		makeScreen();
	}
	
	/**
	 * Not a framework callback; the host activity must call it for edits to be kept.
	 */
	public void onBackPressed() {
		saveData();
	}

	/**
	 * Only calls super, since this page holds no players or other resources to release.
	 */
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
}
