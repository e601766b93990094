/*
 * Hosts the page editor: a fragment that shows the PageContents view kept on the application-wide
 * ObvoRa_Data inside its own layout and routes gestures on that page's content boxes. A broadcast
 * on the "MakePage.Receiver" action rebuilds, reattaches or saves the page, depending on its
 * MsgType extra. A tap opens an input screen for the box. A long press offers a menu for the box's
 * type, and the chosen item comes back through onItemClick. Results of launched activities are
 * written back into the contents through setData. The first build waits for a layout pass when no
 * page size is stored yet.
 */
package com.obvora;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvora.activity.Custom_Gallery;
import com.obvora.activity.Image_ViewCrop;
import com.obvora.activity.MakePage_Input;
import com.obvora.common.ObvoRa_Data;
import com.obvora.common.PageContents;
import com.simplealertdialog.SimpleAlertDialog;
import com.simplealertdialog.SimpleAlertDialogSupportFragment;

public class MakePage extends Fragment implements View.OnClickListener, View.OnLongClickListener, SimpleAlertDialog.OnItemClickListener
{	
	private FragmentActivity mainActivity;
	private View rootView;
	private LinearLayout mainLayout;

	/**
	 * The Application object cast to ObvoRa_Data; it holds pContents, so every method here works
	 * on that one shared page object rather than on state of this fragment.
	 */
	private ObvoRa_Data _AppData;	

	/**
	 * True while a movie is playing through pContents. playMovie toggles it, onLongClick uses it
	 * to pick the first menu label, and makeScreen and loadScreen reset it to false when they
	 * reattach the page.
	 */
	private boolean bMoviePlayFlag;
	
	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so messages are handled only
	 * while this fragment has a view; MsgType values other than the three below are ignored.
	 */
	private BroadcastReceiver makePageReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{		
			if( intent != null )
			{
				String sMsgType = intent.getStringExtra("MsgType");
				if( _AppData.isNull(sMsgType).equals("Refresh Screen") )
				{
					makeScreen();
				}
				else if( _AppData.isNull(sMsgType).equals("Load Screen") )
				{
					loadScreen();
				}
				else if( _AppData.isNull(sMsgType).equals("Save Data") )
				{
					saveScreen();
				}
			}
		}
	};
	
	/**
	 * Toggles a text box between top-left and centered gravity; any other gravity is left
	 * unchanged. Unlike the other edit methods it does not call setData, so the change is made
	 * only on the TextView.
	 */
	public void alignText(int iID)
	{
		// Text Align
		PageContents.ContentObject contentObject = _AppData.pContents.searchContent(iID);
		if( contentObject != null )
		{
			// Each edit method first rejects IDs of another content type, because the view cast
			// that follows depends on the type.
			if( contentObject.iObjType != PageContents.TEXT_TYPE ) return;	
			
			TextView txtView = (TextView)contentObject.objView;
			
			int iGravity = txtView.getGravity();
			if( iGravity == (Gravity.LEFT | Gravity.TOP) )
			{
				txtView.setGravity(Gravity.CENTER);
			}
			else if( iGravity == Gravity.CENTER )
			{
				txtView.setGravity(Gravity.LEFT | Gravity.TOP);
			}
		}
	}
	
	public void deleteText(int iID)
	{
		// Text Delete
		PageContents.ContentObject contentObject = _AppData.pContents.searchContent(iID);
		if( contentObject != null )
		{
			if( contentObject.iObjType != PageContents.TEXT_TYPE ) return;	

			// Resets the text to a placeholder chosen by the title: make_msg8 by default, or
			// make_msg1, make_msg2 or make_msg0 when sType is "Text" and the title contains Title,
			// Body or Tail. For example, a Text box titled "Body1" gets make_msg2.
			contentObject.sData = getString(R.string.make_msg8);
			
			if( contentObject.sType.equals("Text") && contentObject.sTitle.contains("Title") )
			{
				contentObject.sData = getString(R.string.make_msg1);
			}
			else if( contentObject.sType.equals("Text") && contentObject.sTitle.contains("Body") )
			{
				contentObject.sData = getString(R.string.make_msg2);
			}
			else if( contentObject.sType.equals("Text") && contentObject.sTitle.contains("Tail") )
			{
				contentObject.sData = getString(R.string.make_msg0);
			}
			
			TextView txtView = (TextView)contentObject.objView;
			txtView.setText(contentObject.sData);		
			
			// 저장 버퍼에 저장한다.
			_AppData.pContents.setData(contentObject);
		}		
	}
	
	public void cropImage(int iID)
	{
		// Image Crop
		PageContents.ContentObject contentObject = _AppData.pContents.searchContent(iID);
		if( contentObject != null )
		{
			if( contentObject.iObjType != PageContents.IMAGE_TYPE ) return;	
			
			// The current view size is passed so the crop screen can fit the box. The content ID
			// is the request code, so onActivityResult writes the returned Data into this box.
			Intent intent = new Intent(mainActivity, Image_ViewCrop.class);
			if( intent != null )
			{
				intent.putExtra("ID", contentObject.iID);
				intent.putExtra("File", contentObject.sData);
				intent.putExtra("Width", ((ImageView)contentObject.objView).getWidth());
				intent.putExtra("Height", ((ImageView)contentObject.objView).getHeight());
				
				startActivityForResult(intent, contentObject.iID);
			}
		}
	}

	public void alignImage(int iID)
	{
		// Image Align
		PageContents.ContentObject contentObject = _AppData.pContents.searchContent(iID);
		if( contentObject != null )
		{
			if( contentObject.iObjType != PageContents.IMAGE_TYPE ) return;
			
			ImageView imgView = (ImageView)contentObject.objView;
			
			ScaleType scaleType = imgView.getScaleType();
			// FIT_XY becomes CENTER_CROP with iAlign 2, and CENTER_CROP becomes FIT_XY with iAlign
			// 1. iAlign records the choice with the data; any other scale type leaves both
			// unchanged, but setData still runs.
			if( scaleType == ScaleType.FIT_XY )
			{
				contentObject.iAlign = 2;
				imgView.setScaleType(ScaleType.CENTER_CROP);
				
			}
			else if( scaleType == ScaleType.CENTER_CROP )
			{
				contentObject.iAlign = 1;
				imgView.setScaleType(ScaleType.FIT_XY);
			}
			
			// 저장 버퍼에 저장한다.
			_AppData.pContents.setData(contentObject);	
		}
	}
	
	public void deleteImage(int iID)
	{
		// Image Delete
		PageContents.ContentObject contentObject = _AppData.pContents.searchContent(iID);
		if( contentObject != null )
		{
			if( contentObject.iObjType != PageContents.IMAGE_TYPE ) return;	
		
			ImageView imgView = (ImageView)contentObject.objView;
			
			// An empty sData marks the box as having no image, and the noimage drawable shows that
			// state.
			imgView.setImageResource(R.drawable.noimage);
			contentObject.sData = "";
			
			// 저장 버퍼에 저장한다.
			_AppData.pContents.setData(contentObject);
		}
	}
	
	public void playMovie(int iID)
	{
		// Movie Play
		PageContents.ContentObject contentObject = _AppData.pContents.searchContent(iID);
		if( contentObject != null )
		{
			if( contentObject.iObjType != PageContents.MOVIE_TYPE ) return;	
			
			// The flag, not the player, decides whether to start or stop, so it must stay in step
			// with what pContents is doing.
			if( bMoviePlayFlag == false )
			{
				bMoviePlayFlag = true;
				_AppData.pContents.moviePlayer(null);
			}
			else
			{
				bMoviePlayFlag = false;
				_AppData.pContents.movieStop();
			}
		}
	}
	
	public void deleteMovie(int iID)
	{
		// Movie Delete
		PageContents.ContentObject contentObject = _AppData.pContents.searchContent(iID);
		if( contentObject != null )
		{
			if( contentObject.iObjType != PageContents.MOVIE_TYPE ) return;	
		
			ImageView imgView = (ImageView)contentObject.objView;
			
			// Clears the movie box the same way deleteImage clears an image box; playback state
			// and bMoviePlayFlag are not touched.
			imgView.setImageResource(R.drawable.noimage);
			contentObject.sData = "";
			
			// 저장 버퍼에 저장한다.
			_AppData.pContents.setData(contentObject);
		}
	}
	
	public void makeScreen()
	{
		if( mainActivity != null )
		{
			// Runs on the UI thread because it replaces views. pContents is created only when
			// absent; then frame, size, template layout, background and boxes are set before
			// listeners are attached and the page is swapped into mainLayout. An exception thrown
			// before removeAllViews leaves the previous views showing.
			mainActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				try
				{
					// Create Class...
					if( _AppData.pContents == null )
					{
						_AppData.pContents = new PageContents(mainActivity.getBaseContext());
						_AppData.pContents.setEnvironment(mainActivity, _AppData);
					}							
					
					// Set Page..
					_AppData.pContents.setViewFrame(_AppData.iOutLine);
					_AppData.pContents.setViewSize(_AppData.iMakeWidth, _AppData.iMakeHeight);
					_AppData.pContents.displayLayout(_AppData.sTemplateName, 0, true);			
					
					_AppData.pContents.setBackgroundImage();
					
					_AppData.pContents.setContentBox();
					_AppData.pContents.setClickListener(MakePage.this);
					_AppData.pContents.setLongClickListener(MakePage.this);
					
					mainLayout.removeAllViews();
					mainLayout.addView(_AppData.pContents);
					
					bMoviePlayFlag = false;
				}
				catch(Exception e)
				{
					;
				}
			}
			});
		}
	}
	
 	public void loadScreen()
	{
		if( mainActivity != null )
		{
			// Reattaches the existing pContents without rebuilding it, so pContents must already
			// exist; unlike makeScreen, nothing here catches exceptions.
			mainActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				// Set Page..
				_AppData.pContents.setClickListener(MakePage.this);
				_AppData.pContents.setLongClickListener(MakePage.this);
				
				mainLayout.removeAllViews();
				mainLayout.addView(_AppData.pContents);
				
				bMoviePlayFlag = false;
			}
			});
		}
	}
	
 	public void saveScreen()
	{
		// Runs on the calling thread, unlike makeScreen and loadScreen, and also requires
		// pContents to exist.
		_AppData.pContents.savePageData();
	}
 	 
	public void inputFormData(final int iObjectID)
	{
		if( mainActivity != null )
		{
			mainActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				Intent intent = new Intent(mainActivity, MakePage_Input.class);
				if( intent != null )
				{
					intent.putExtra("Object", iObjectID);
					
					// Maps the object ID to a tab of the form screen: 1–10 to 0, 11–20 to 1, 21–30
					// to 2, and 41–49 to 3. For example, ID 15 sends Page 1; IDs outside these
					// ranges send no Page extra.
					if( iObjectID >= 1 && iObjectID <= 10 )
					{
						intent.putExtra("Page", 0);
					}
					else if( iObjectID >= 11 && iObjectID <= 20 )
					{
						intent.putExtra("Page", 1);
					}
					else if( iObjectID >= 21 && iObjectID <= 30 )
					{
						intent.putExtra("Page", 2);
					}
					else if( iObjectID > 40 && iObjectID < 50 )
					{
						intent.putExtra("Page", 3);
					}
			
					// Request code 0 (no content ID) makes onActivityResult write every object back, not just one.
					startActivityForResult(intent, 0);		
				}
			}
			});
		}
	}
	
	public void inputFormData2(int iID)
	{
		PageContents.ContentObject contentObject = _AppData.pContents.searchContent(iID);
		if( contentObject != null )
		{
			// Title Text에 대한 정보를 전달한다.
			String sMsg = getString(R.string.make_msg8);
			// The prompt is picked by type and title, with make_msg8 as the fallback. It is
			// computed for image boxes too, but only the text branch uses it.
			if( contentObject.sType.equals("Text") && contentObject.sTitle.contains("Title") )
			{
				sMsg = getString(R.string.make_msg1);
			}
			else if( contentObject.sType.equals("Text") && contentObject.sTitle.contains("Body") )
			{
				sMsg = getString(R.string.make_msg2);
			}
			else if( contentObject.sType.equals("Text") && contentObject.sTitle.contains("Tail") )
			{
				sMsg = getString(R.string.make_msg7);
			}
			else if( contentObject.sType.equals("Image") && contentObject.sTitle.contains("Image") )
			{
				sMsg = getString(R.string.make_msg4);
			}
			else if( contentObject.sType.equals("Image") && contentObject.sTitle.contains("Memo") )
			{
				sMsg = getString(R.string.make_msg7);
			}
			
			// Text boxes are edited through _AppData.inputData. Image boxes open Custom_Gallery
			// with the box ID as the request code; other types get no action.
			if( contentObject.iObjType == PageContents.TEXT_TYPE )
			{
				_AppData.inputData(this, contentObject.iID, sMsg, contentObject.sData, "http://help.example/bbs/board.php?bo_table=AppHelp&wr_id=4");
			}
			else if( contentObject.iObjType == PageContents.IMAGE_TYPE )
			{
				Intent intent = new Intent(mainActivity, Custom_Gallery.class);
				if( intent != null )
				{
					intent.putExtra("Type", contentObject.iID);
					startActivityForResult(intent, contentObject.iID);
				}
			}
		}		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 0 comes from inputFormData; any other code is a content ID. Results that return no
		// Intent are ignored.
		if( requestCode == 0 )
		{
			// Each object is passed to setData as it currently stands, so the stored copy is
			// refreshed for the whole page.
			Iterator<PageContents.ContentObject> allIter = _AppData.pContents.pObjectArray.iterator();
			while( allIter.hasNext() )
			{
				_AppData.pContents.setData(allIter.next());
			}
		}
		else
		{
			// resultCode is not checked, so any returned Intent counts. getStringExtra yields null
			// when Data is absent, and that null is then stored in sData.
			if( data != null )
			{					
				PageContents.ContentObject contentObject = _AppData.pContents.searchContent(requestCode);
				if( contentObject != null )
				{
					contentObject.sData = data.getStringExtra("Data");
					
					_AppData.pContents.setData(contentObject);
				}
			}
		}
	}	

	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{		
		rootView = inflater.inflate(R.layout.makepage, container, false);
		
		// The activity and application state are looked up before the receiver is registered,
		// because its handler uses _AppData.
		mainActivity = getActivity();
		_AppData = (ObvoRa_Data)mainActivity.getApplication();		

		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mainActivity.registerReceiver(makePageReceiver, new IntentFilter("MakePage.Receiver"));
		
		mainLayout = (LinearLayout)rootView.findViewById(R.id.mainLayout);
		
		return rootView;
	}	
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);	
		
		// A stored nonzero size lets the page be built at once. Otherwise the first layout pass
		// measures mainLayout, and the size is saved in _AppData so later view creations skip the
		// wait.
		if( _AppData.iMakeWidth != 0 && _AppData.iMakeHeight != 0 )
		{
			makeScreen();
		}
		else
		{			
			mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			  
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() 
				{						
					_AppData.iMakeWidth = mainLayout.getWidth();	
					_AppData.iMakeHeight = mainLayout.getHeight();
					
					makeScreen();
		
					// Removing the listener makes it run only once; without this, every later
					// layout pass would rebuild the page.
					mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();		
		
		// Detaches the shared page from this fragment's layout, because Android refuses to add a
		// view that still has a parent when a later view is created.
		mainLayout.removeAllViews();
		mainActivity.unregisterReceiver(makePageReceiver);
	}
	
	@Override
	public void onClick(View view) 
	{	 
		// View IDs are the content IDs. iInputType 0 selects per-box input, and any other value
		// opens the form screen.
		int iGetID = view.getId();
		
		// IDs 31..40 are ignored
		if( iGetID < 31 || iGetID > 40 )
		{
			if( _AppData.iInputType == 0 )
			{
				inputFormData2(iGetID);
			}
			else
			{
				inputFormData(iGetID);
			}
		}
	}

	@Override
	public boolean onLongClick(View view) 
	{
		int iGetID = view.getId();
		
		PageContents.ContentObject contentObject = _AppData.pContents.searchContent(iGetID);
		// The box ID is the request code, so onItemClick knows which box to act on; the order of
		// items added here must match the which indices there.
		if( contentObject.iObjType == PageContents.TEXT_TYPE )
		{
			List<String> arrayList = new ArrayList<String>();
			
			arrayList.add(getString(R.string.make_text_proc1));
			arrayList.add(getString(R.string.make_text_proc2));
			
			String[] sItems = arrayList.toArray(new String[]{});
			SimpleAlertDialogSupportFragment dialog = (SimpleAlertDialogSupportFragment) new SimpleAlertDialogSupportFragment.Builder()
				.setTitle(getString(R.string.make_text_proc0))
				.setItems(sItems)
				.setRequestCode(iGetID)
				.setTargetFragment(this)
				.create();
			
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");			
		}
		else if( contentObject.iObjType == PageContents.IMAGE_TYPE )
		{
			List<String> arrayList = new ArrayList<String>();
			
			arrayList.add(getString(R.string.make_image_proc1));
			arrayList.add(getString(R.string.make_image_proc2));
			arrayList.add(getString(R.string.make_image_proc3));
			
			String[] sItems = arrayList.toArray(new String[]{});
			SimpleAlertDialogSupportFragment dialog = (SimpleAlertDialogSupportFragment) new SimpleAlertDialogSupportFragment.Builder()
				.setTitle(getString(R.string.make_image_proc0))
				.setItems(sItems)
				.setRequestCode(iGetID)
				.setTargetFragment(this)
				.create();
			
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
		}
		else if( contentObject.iObjType == PageContents.MOVIE_TYPE )
		{
			List<String> arrayList = new ArrayList<String>();
			
			// The first movie item reads as play or stop according to bMoviePlayFlag.
			arrayList.add(getString(bMoviePlayFlag ? R.string.make_movie_proc3 : R.string.make_movie_proc1));
			arrayList.add(getString(R.string.make_movie_proc2));
			
			String[] sItems = arrayList.toArray(new String[]{});
			SimpleAlertDialogSupportFragment dialog = (SimpleAlertDialogSupportFragment) new SimpleAlertDialogSupportFragment.Builder()
				.setTitle(getString(R.string.make_movie_proc0))
				.setItems(sItems)
				.setRequestCode(iGetID)
				.setTargetFragment(this)
				.create();
			
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");						
		}
		
		// Returning true consumes the press, so no click follows the long press.
		return true;
	}

	@Override
	public void onItemClick(SimpleAlertDialog dialog, int requestCode, int which)
	{
		// Text Property Select
		if( requestCode >= 1 && requestCode <= 10 )
		{
			if( which == 0 ) alignText(requestCode);
			else if( which == 1 ) deleteText(requestCode);				
		}
		// Image Property Select
		else if( requestCode >= 11 && requestCode <= 20 )
		{
			if( which == 0 ) cropImage(requestCode);
			else if( which == 1 ) alignImage(requestCode);
			else if( which == 2 ) deleteImage(requestCode);				
		}
		// Movie Property Select
		else if( requestCode == 41 )
		{
			if( which == 0 ) playMovie(requestCode);
			else if( which == 1 ) deleteMovie(requestCode);	
		}		
	}
}
