/*
 * Lets the user either record a video clip into one file under the app's memory path or pick an
 * existing video from a folder browser, then hands the chosen path back to the caller as the
 * activity result. onCreate wires the views and builds a VideoRecordingManager, whose handler
 * callback sets up the size spinner the first time recording is prepared; the spinner's selection
 * feeds videoSize, which startRecording uses. Two modes, held in iProcess, share one screen: video
 * mode shows the camera preview and controls, and file mode shows a ListView filled from
 * FileBrowser through FileAdapter. bRecordFlag marks that a usable clip exists, and onBackPressed
 * reads it to decide whether to return the path.
 */
package com.obvora.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;
import com.skd.androidrecording.video.AdaptiveSurfaceView;
import com.skd.androidrecording.video.CameraHelper;
import com.skd.androidrecording.video.VideoRecordingHandler;
import com.skd.androidrecording.video.VideoRecordingManager;
import com.smartsquare.filemanager.FileBrowser;
import com.smartsquare.filemanager.FileInfo;

import java.io.File;
import java.util.List;

public class Make_MediaMovie extends SherlockFragmentActivity implements View.OnClickListener, 
		                 AdapterView.OnItemClickListener{

	// 화면
	private RadioButton   radioVideoRecord, radioVideoFile;
	private ListView 	  listView;
	private ImageButton   btnVideo, btnSwitch, btnDelete;
	private Spinner       videoSizeSpinner;
	/**
	 * Recording and preview size chosen in the spinner; null until initVideoSizeSpinner runs on
	 * Honeycomb or later, and it stays null on older releases.
	 */
	private Camera.Size   videoSize;
	private AdaptiveSurfaceView videoView;
	
	// 화일처리
	private FileBrowser fileOper;
	private FileAdapter fileAdapter;
	private List<FileInfo> listFileInfo;
	
	// 데이타 처리
	private ObvoRa_Data _AppData;
	/**
	 * Set when a recording starts or a video file is picked, and cleared by the delete button;
	 * onBackPressed returns a result only while it is true.
	 */
	private boolean   bRecordFlag;
	/**
	 * Path that recording writes to and that is returned: by default the app_ename string plus
	 * ".mp4" under sMemoryPath, replaced by the "File" extra or by a picked video.
	 */
	private String    sVideoFile;
	/**
	 * Either PROC_VIDEO or PROC_FILE; decides whether btnVideo records and whether back climbs
	 * folders or leaves the screen.
	 */
	private int  iProcess;
	/**
	 * True only between recordVideoStart and recordVideoStop, that is, while a recording is
	 * running.
	 */
	private boolean bVideoFlag;
	
	// Video or File
	private static final int PROC_VIDEO = 0;
	private static final int PROC_FILE = 1;
	
	// 비디오 레코딩
	private VideoRecordingManager recordingVideoManager;
	
	/**
	 * Callbacks the recording manager calls; onPrepareRecording builds the size spinner and
	 * returns true only on its first call, when videoSizeSpinner is still null, and returns false
	 * on every later call.
	 */
	private VideoRecordingHandler recordingVideoHandler = new VideoRecordingHandler()
	{
		@Override
		public boolean onPrepareRecording() 
		{
			if (videoSizeSpinner == null){
				initVideoSizeSpinner();
				return true;
			}
			
			return false;
		}
		
		@Override
		public Size getVideoSize() {
			return videoSize;
		}

		@Override
		public int getDisplayRotation() {
			// Gives the manager the default display's current rotation constant so it can orient
			// the recording.
			return getWindowManager().getDefaultDisplay().getRotation();
		}
		
	};
	
	/**
	 * Lists the sizes the current camera supports for video; a selection updates both videoSize
	 * and the preview size. Below Honeycomb the spinner is hidden and videoSize stays null. It
	 * reads the camera through the manager, so it must run after the manager has a camera, which
	 * is why it is called from onPrepareRecording.
	 */
	@SuppressLint("NewApi")
	private void initVideoSizeSpinner() {
		videoSizeSpinner = (Spinner) findViewById(R.id.videoSizeSpinner);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			List<Size> sizes = CameraHelper.getCameraSupportedVideoSizes(
					recordingVideoManager.getCameraManager().getCamera());
			videoSizeSpinner.setAdapter(new SizeAdapter(sizes));
			
			videoSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					videoSize = (Size)parent.getItemAtPosition(position);
					recordingVideoManager.setPreviewSize(videoSize);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			// The first entry is assigned directly so that videoSize already has a value before
			// any selection event arrives.
			videoSize = (Size) videoSizeSpinner.getItemAtPosition(0);
		} 
		else 
		{
			videoSizeSpinner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * After a camera switch, the new camera's sizes replace the adapter's list, and entry 0
	 * becomes both the selection and the preview size. On releases below Honeycomb this does
	 * nothing.
	 */
	@SuppressLint("NewApi")
	private void updateVideoSizes() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			((SizeAdapter)videoSizeSpinner.getAdapter()).set(
					CameraHelper.getCameraSupportedVideoSizes(recordingVideoManager.getCameraManager().getCamera()));
			videoSizeSpinner.setSelection(0);
			videoSize = (Size) videoSizeSpinner.getItemAtPosition(0);
			recordingVideoManager.setPreviewSize(videoSize);
		} 
	}
	
	/**
	 * The switch runs first so that updateVideoSizes queries the sizes of the camera now in use.
	 */
	private void videoSwitch(){
		recordingVideoManager.getCameraManager().switchCamera();
		updateVideoSizes();
	}
	
	/**
	 * Deletes whatever file sVideoFile names before recording into it, including a file passed
	 * through the "File" extra or picked earlier. The switch, delete and size controls are
	 * disabled so the camera and size cannot change while a recording runs.
	 */
	private void recordVideoStart(){
    	bRecordFlag = true;
		_AppData.DeleteFile(sVideoFile);
		
		if (recordingVideoManager != null){
			recordingVideoManager.startRecording(sVideoFile, videoSize);
		}
		
		bVideoFlag = true;
		btnSwitch.setEnabled(false);
		btnDelete.setEnabled(false);
		videoSizeSpinner.setEnabled(false);			
		btnVideo.setImageResource(R.drawable.stop_on);
	}
	
	/**
	 * Restores the controls and the play icon but leaves bRecordFlag set, so the finished clip is
	 * still returned on back.
	 */
	private void recordVideoStop(){
		if (recordingVideoManager != null){
			recordingVideoManager.stopRecording();
		}
		
		bVideoFlag = false;
		btnSwitch.setEnabled(true);
		btnDelete.setEnabled(true);
		videoSizeSpinner.setEnabled(true);			
		btnVideo.setImageResource(R.drawable.play_on);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.make_media_movie);
		
		_AppData = (ObvoRa_Data)getApplication();	
		
		// 액션바
		ActionBar ab = getSupportActionBar();
		ab.setTitle(getString(R.string.service_info));
		ab.setDisplayHomeAsUpEnabled(true);

		radioVideoRecord = (RadioButton)findViewById(R.id.videoRecord);
		radioVideoRecord.setOnClickListener(this);
		
		radioVideoFile = (RadioButton)findViewById(R.id.videoFile);
		radioVideoFile.setOnClickListener(this);

		btnVideo = (ImageButton)findViewById(R.id.btnVideo);	
		btnVideo.setOnClickListener(this);
    	    	
    	listView = (ListView)findViewById(R.id.listView);
    	listView.setVisibility(View.GONE);
    	listView.setOnItemClickListener(this);
    	
    	btnSwitch = (ImageButton)findViewById(R.id.btnSwitch);
    	btnSwitch.setOnClickListener(this);
    	
    	btnDelete = (ImageButton)findViewById(R.id.btnDelete);
    	btnDelete.setOnClickListener(this);
    	btnDelete.setVisibility(View.GONE);
    	
    	iProcess = PROC_VIDEO;
    	bVideoFlag = false;
    	bRecordFlag = false;
  		// Default output path, for example sMemoryPath plus "/" plus the app_ename string plus
  		// ".mp4".
  		sVideoFile  = _AppData.sMemoryPath + "/" + getString(R.string.app_ename) + ".mp4";
		videoSize 	= null;
    	videoView 	= (AdaptiveSurfaceView)findViewById(R.id.videoView);
    	
    	// A "File" extra that passes the isNull check becomes the working path and shows the
    	// delete button. bRecordFlag stays false, so back returns nothing unless that clip is
    	// re-recorded or another video is picked.
    	Intent intent = getIntent();
    	if (intent != null){
    		String sFile = intent.getStringExtra("File");
    		if (!_AppData.isNull(sFile).equals("")){
    			sVideoFile = sFile;
    			btnDelete.setVisibility(View.VISIBLE);
    		}
    	}

		// Created last, after videoView is found, with the handler whose callbacks drive the
		// spinner setup.
		recordingVideoManager = new VideoRecordingManager(videoView, recordingVideoHandler);
		
	}
	
	public void onBackPressed() {
		// In file mode, back climbs one folder at a time; once the current folder equals
		// sMemoryPath, it leaves file mode and goes on as in video mode, returning the result.
		if (iProcess == PROC_FILE){
			String sCurrentDir = fileOper.getCurrentDir();
    		if (sCurrentDir.equals(_AppData.sMemoryPath)) {
    			iProcess = PROC_VIDEO;
    			onBackPressed();
    	    }
    		else{
    			// The adapter reads the listFileInfo field directly, so the field is reloaded
    			// after populateList and before notifyDataSetChanged.
    			fileOper.toPreviousDir(sCurrentDir);
    			fileOper.populateList();
    			
    			listFileInfo = fileOper.getDataSource();
    			fileAdapter.notifyDataSetChanged();
    		}    		
		}
		else{
			if (bRecordFlag){
				// A running recording is stopped before its path is returned.
				if (bVideoFlag) recordVideoStop();
				Intent returnIntent = new Intent();
				if (!sVideoFile.equals("")){
					returnIntent.putExtra("Data", sVideoFile);
				}				
				// Result code 41 with the path under "Data" is sent only when bRecordFlag is set,
				// meaning a clip was recorded or picked and not deleted since; otherwise back
				// leaves without a result.
				setResult(41, returnIntent);
			}		
			super.onBackPressed();			
		}		
	}
	
	/**
	 * Stops any recording and releases the manager before the activity goes away; both fields are
	 * then nulled.
	 */
	protected void onDestroy(){
		if (recordingVideoManager != null) {
			recordingVideoManager.stopRecording();
			recordingVideoManager.dispose();
		}
		recordingVideoManager = null;
		recordingVideoHandler = null;
		
		super.onDestroy();
	}

	/**
	 * Lists the entries of the browser's current folder. It reads the activity's listFileInfo
	 * field rather than holding its own copy, so callers replace that field before notifying, and
	 * it reports zero rows while the field is null.
	 */
	private class FileAdapter extends BaseAdapter {
    	
        public int getCount() {
            return (listFileInfo == null) ? 0 : listFileInfo.size();
        }
        
        public Object getItem(int position) {
            return listFileInfo.get(position);
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
            View view = convertView;
            
            // Only a new row is inflated and given a ViewHolder; a recycled row reuses the holder
            // stored in its tag.
            if (view == null){
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.file_browser_list, null);
                
                holder = new ViewHolder();                
                holder.ivFileType = (ImageView)view.findViewById(R.id.iv_file_type);
                holder.tvFileName = (TextView)view.findViewById(R.id.tv_file_name);
    			holder.tvFileTime = (TextView)view.findViewById(R.id.tv_file_time);
    			holder.tvFileSize = (TextView)view.findViewById(R.id.tv_file_size );                
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder)view.getTag();
            }
            
            FileInfo fileInfo = listFileInfo.get(position);
           
            // Picks the icon by file type; JAR shares the zip icon.
            switch (fileInfo.getFileType()) {
            
                case FOLDER:
                	holder.ivFileType.setImageResource(R.drawable.folder);
                    break;
                    
                case FOLDER_FULL:
                	holder.ivFileType.setImageResource(R.drawable.folder_full);
                    break;
                    
                case DEFAULT:
                	holder.ivFileType.setImageResource(R.drawable.blanc);
                    break;
            
                case TEXT:
                	holder.ivFileType.setImageResource(R.drawable.text);
                    break;
                    
                case HTML:
                	holder.ivFileType.setImageResource(R.drawable.html);
                    break;
                    
                case XML:
                	holder.ivFileType.setImageResource(R.drawable.xml32);
                    break;
                    
                case PDF:
                	holder.ivFileType.setImageResource(R.drawable.pdf);
                    break;
                    
                case WORD:
                	holder.ivFileType.setImageResource(R.drawable.word);
                    break;
                    
                case EXCEL:
                	holder.ivFileType.setImageResource(R.drawable.excel);
                    break;
                    
                case PPT:
                	holder.ivFileType.setImageResource(R.drawable.ppt);
                    break;
                    
                case IMAGE:
                	holder.ivFileType.setImageResource(R.drawable.image);
                    break;
                    
                case MUSIC:
                	holder.ivFileType.setImageResource(R.drawable.music);
                    break;
                    
                case VIDEO:
                	holder.ivFileType.setImageResource(R.drawable.movie);
                    break;
                    
                case CONFIG:
                	holder.ivFileType.setImageResource(R.drawable.config);
                    break;
                    
                case APK:
                	holder.ivFileType.setImageResource(R.drawable.appicon);
                    break;
                    
                case TAR:
                	holder.ivFileType.setImageResource(R.drawable.tar);
                    break;
                    
                case ZIP:
                	holder.ivFileType.setImageResource(R.drawable.zip);
                    break;
                    
                case JAR:
                	holder.ivFileType.setImageResource(R.drawable.zip);
                    break;
            }
            
            holder.tvFileName.setText(fileInfo.getFileName());
			
			holder.tvFileTime.setText(fileInfo.getFileTime());
            
			// Folder sizes get a " Files" suffix, so a folder size of 12 is shown as "12 Files";
			// other sizes are shown as given.
			if (fileInfo.getFileType() == FileInfo.Type.FOLDER
					|| fileInfo.getFileType() == FileInfo.Type.FOLDER_FULL) {
				holder.tvFileSize.setText(fileInfo.getFileSize() + " Files");
			} else {
				holder.tvFileSize.setText(fileInfo.getFileSize());
			}
            
			return view;
        }
        
        class ViewHolder {
        	ImageView ivFileType;
			TextView tvFileName;
			TextView tvFileTime;
			TextView tvFileSize;
		}
    }
	
	@Override
	public void onClick(View btn) 
	{
		switch(btn.getId())
		{
		// 비디오 찍기
		case R.id.videoRecord:
			// Only the views change back to video mode; no recording is started.
			iProcess = PROC_VIDEO;
			videoView.setVisibility(View.VISIBLE);			
			btnSwitch.setVisibility(View.VISIBLE);
			videoSizeSpinner.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;
		
		// 비디오 파일 가져오기
		case R.id.videoFile:
			// A running recording is stopped before its preview is hidden, so the file is
			// finished.
			if (bVideoFlag) recordVideoStop();
			iProcess = PROC_FILE;
	    	listView.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
			btnSwitch.setVisibility(View.GONE);
			
			videoSizeSpinner.setVisibility(View.GONE);
			
	    	// 화일폴더 가져오기
	    	fileOper = new FileBrowser(_AppData.sMemoryPath);
	    	fileAdapter = new FileAdapter();
	    	listView.setAdapter(fileAdapter);
	    	listView.setOnItemClickListener(this);
			
			fileOper.populateList();
			listFileInfo = fileOper.getDataSource();
			fileAdapter.notifyDataSetChanged();
			
			break;			
		case R.id.btnSwitch:
			videoSwitch();
			break;
			
    	// Clearing bRecordFlag means back leaves without a result, since the file at sVideoFile
    	// has just been deleted.
    	case R.id.btnDelete:
    		bRecordFlag = false;	
    		_AppData.DeleteFile(sVideoFile);	
    		btnDelete.setVisibility(View.GONE);
    		break;
    		
    	// Toggles recording only in video mode; in file mode the button does nothing.
    	case R.id.btnVideo:
    		if (iProcess == PROC_VIDEO){
    			if (!bVideoFlag) 
    				recordVideoStart();    			
    			else
    				recordVideoStop();    		
    		}
    		break;
    	}
	}
	
	/**
	 * A readable folder is opened in place. Picking a video, for example "a.mp4" in folder D, sets
	 * sVideoFile to D + "/a.mp4", switches back to video mode and sets bRecordFlag, so the
	 * following onBackPressed returns that path with result code 41 and closes the screen. Other
	 * file types are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id){
		
		if (listFileInfo == null)
			return;
		
		FileInfo fileInfo = listFileInfo.get(position);
    	
		File targetFile = new File(fileOper.getCurrentDir() + "/" +
				 fileInfo.getFileName());
		
		switch (fileInfo.getFileType()){
		
		case FOLDER: 
		case FOLDER_FULL: 
			if (targetFile.canRead()){ 
	    		fileOper.setNextDir(fileInfo.getFileName(), false);
	    		fileOper.populateList();								//폴더 탐색
	    		
	    		listFileInfo = fileOper.getDataSource();
	            fileAdapter.notifyDataSetChanged();
	    	}
	    	break;
	    	
		case VIDEO:
			sVideoFile = targetFile.toString();
			iProcess = PROC_VIDEO;
			bRecordFlag = true;
			onBackPressed();
			break;
		}		
	}
	
	/**
	 * Feeds the size spinner from a list of camera sizes; set swaps in a new list and redraws, and
	 * a null list shows no rows.
	 */
	public class SizeAdapter extends BaseAdapter {

		private List<Size> sizes;

		public SizeAdapter(List<Size> sizes) {
			this.sizes = sizes;
		}

		public void set(List<Size> sizes) {
			this.sizes.clear();
			this.sizes = sizes;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sizes != null ? sizes.size() : 0;
		}

		@Override
		public Size getItem(int position) {
			return sizes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(parent.getContext());
			
			// A 640 by 480 size is shown as "Video: 640x480", cut with an ellipsis if the row is
			// too narrow.
			view.setText(String.format("%s: %sx%s",
					"Video",
					sizes.get(position).width, sizes.get(position).height));
			view.setEllipsize(TextUtils.TruncateAt.END);
			view.setPadding(16, 16, 16, 16);
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Same text as the closed spinner row, but without the ellipsis, so the dropdown can
			// show the whole label.
			TextView view = new TextView(parent.getContext());
			
			view.setText(String.format("%s: %sx%s",
					"Video",
					sizes.get(position).width, sizes.get(position).height));
			view.setPadding(16, 16, 16, 16);
			return view;
		}
	}	
}
