/*
 * Builds a PageContents view from the JSON page in the intent, sized to the measured layout area,
 * and shows it in mainLayout; clicking an image object opens its sData in ObvoRa_Web. The view
 * size is cached in the shared application object. If it is already known, makeScreen runs at
 * once; otherwise a one-time global layout listener measures mainLayout first. A JSON parse
 * failure leaves jsonObject null, and the screen stays empty.
 */
package com.obvora.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;
import com.obvora.common.PageContents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only viewer for a page described by the JSON string in the "ObvoRa" extra.
 */
public class ObvoRa_View extends SherlockFragmentActivity implements View.OnClickListener, View.OnLongClickListener
{
	private ObvoRa_Data _AppData;
	/**
	 * Inflater context, passed to PageContents.loadPageData.
	 */
	private Context context;
	
	// 그림판 관련 변수
	private JSONObject jsonObject;
	private LinearLayout mainLayout;
	/**
	 * Null until makeScreen builds it; onClick looks up clicked objects here.
	 */
	public PageContents pContents;
	
	public void makeScreen()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Width and height come from the shared cache, so every viewer after the first
				// uses the first measured size.
				pContents = (jsonObject == null) ? null : PageContents.loadPageData(context, _AppData, jsonObject, _AppData.iViewWidth, _AppData.iViewHeight);
				if(pContents != null)
				{
					pContents.setClickListener(ObvoRa_View.this);
					pContents.setLongClickListener(ObvoRa_View.this);
					
					// Clears the layout first, so a second call replaces the page instead of
					// stacking a new one on top.
					mainLayout.removeAllViews();
					mainLayout.addView(pContents);
				}
			}
		});
			
	}
	
	// 여기서부턴 액션바 설정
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
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setContentView(R.layout.makepage);
		context = getLayoutInflater().getContext();
		_AppData = (ObvoRa_Data) getApplication();
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.fingetstory_view));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		
		// 인텐트 정보를 가져온다.
		jsonObject = null;
		Intent intent = getIntent();
		if(intent != null)
		{
			try
			{
				jsonObject = new JSONObject(intent.getStringExtra("ObvoRa"));
			}
			catch(JSONException e) {}
		}
		
		// 화면 사이즈 만들기
		if(_AppData.iViewWidth != 0 && _AppData.iViewHeight != 0)
		{
			makeScreen();
		}
		else
		{
			// Used only while the cached size is 0; for example, a mainLayout measured at 720 by
			// 1100 stores those numbers, and later viewers skip this listener.
			mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                public void onGlobalLayout()
                {
    				_AppData.iViewWidth = mainLayout.getWidth();
    				_AppData.iViewHeight = mainLayout.getHeight();
    				
    				makeScreen();
    				
    				// Without this removal, every later layout pass would measure again and
    				// rebuild the page.
    				mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
		}
	}

	public void onDestroy()
	{
		super.onDestroy();
		
		// Detaches the page views when the activity is destroyed.
		mainLayout.removeAllViews();
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View v)
	{
		int iGetID = v.getId();
		if(iGetID >= 31 && iGetID <= 40) return;						// Title, Etc 부분은 제외 시킨다.
		
		// Only image objects act on a click: their sData is opened as a URL in ObvoRa_Web.
		PageContents.ContentObject cObject = pContents.searchContent(iGetID);
		
		// Text and movie objects take no action on click.
		if(cObject.iObjType == PageContents.TEXT_TYPE)
		{
			
		}
		else if(cObject.iObjType == PageContents.IMAGE_TYPE)
		{
			Intent intent = new Intent(this, ObvoRa_Web.class);
			if(intent != null)
			{
				// The image object's sData is passed unchanged as the "URL" extra.
				intent.putExtra("URL", cObject.sData);
				startActivity(intent);
			}
		}
		else if(cObject.iObjType == PageContents.MOVIE_TYPE)
		{
			
		}
	}

	
	public boolean onLongClick(View v)
	{
		// Returning false leaves the long press unconsumed, so it is not treated as handled here.
		return false;
	}
}
