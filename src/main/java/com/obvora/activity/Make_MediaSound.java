/*
 * Lets the user record a WAV clip or pick an existing audio file under the app's storage folder,
 * and passes the chosen path back to the calling screen on leaving. iProcess switches the screen
 * between record mode (0: visualizer and help shown) and file mode (1: a directory list fed by
 * FileBrowser through FileAdapter). Recording runs on an AudioRecordingThread. Its callbacks reach
 * the UI through runOnUiThread, either to draw FFT bars or to stop on errors. bRecordFlag marks
 * that sAudioFile holds something to return, and onBackPressed turns that into the activity
 * result. Picking a music file sets the path and then calls onBackPressed itself.
 */
package com.obvora.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;
import com.skd.androidrecording.audio.AudioPlaybackManager;
import com.skd.androidrecording.audio.AudioRecordingHandler;
import com.skd.androidrecording.audio.AudioRecordingThread;
import com.skd.androidrecording.visualizer.VisualizerView;
import com.skd.androidrecording.visualizer.renderer.BarGraphRenderer;
import com.smartsquare.filemanager.FileBrowser;
import com.smartsquare.filemanager.FileInfo;

import java.io.File;
import java.util.List;

public class Make_MediaSound extends SherlockFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ObvoRa_Data _AppData;
	private WebView webView;
	/**
	 * Screen mode, where 0 means recording and 1 means browsing files; onClick, onBackPressed and
	 * onItemClick all branch on or reset it.
	 */
	private int iProcess;
	/**
	 * bRecordFlag says whether sAudioFile should be returned as the result; bAudioFlag says
	 * whether a recording is running, and it decides which icon btnAudio shows and what its next
	 * press does.
	 */
	private boolean bRecordFlag, bAudioFlag;
	/**
	 * Path that a recording writes to or that the browser picked; it starts as the default WAV
	 * path built in onCreate, or as the intent's "File" extra.
	 */
	private String sAudioFile;
	private LinearLayout helpLayout;

	// 녹음/재생
	private ImageButton btnDelete, btnAudio;
	private RadioButton radioAudioRecord, radioAudioFile;
	private VisualizerView audioView;
	private AudioRecordingThread recordingThread;
	private AudioPlaybackManager playbackAudioManager = null;
	// 파일처리
	private ListView listView;
	private FileAdapter fileAdapter;
	/**
	 * Rows shown by FileAdapter; it is replaced after each populateList, and notifyDataSetChanged
	 * then makes the list read it again through getCount and getView.
	 */
	private List<FileInfo> listFileInfo;
	/**
	 * Created fresh each time file mode is entered, rooted at sMemoryPath, so browsing always
	 * restarts from that folder.
	 */
	private FileBrowser fileOper;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button acts like the back key, so leaving through it runs the same directory and
		// result handling.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// 음성 녹음 ////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio 초기화
	private void setupVisualizer() {
		Paint paint = new Paint();
		paint.setStrokeWidth(5f);
		paint.setAntiAlias(true);
		// An alpha of 200 out of 255 leaves the green bars slightly see-through over the view.
		paint.setColor(Color.argb(200, 0, 127, 14));
		BarGraphRenderer drawer = new BarGraphRenderer(2, paint, false);
		audioView.addRenderer(drawer);
	}

	// Audio 녹음
	private void startAudioRecording() {
		// Set before the thread starts, so backing out mid-recording still returns this path; the
		// file already at sAudioFile, which may be a path passed in or picked earlier, is handed
		// to DeleteFile and then recorded over.
		bRecordFlag = true;
		_AppData.DeleteFile(sAudioFile);
		btnDelete.setVisibility(View.VISIBLE);
		recordingThread = new AudioRecordingThread(sAudioFile, new AudioRecordingHandler() {
			@Override
			public void onFftDataCapture(final byte[] bytes) {
				// FFT data arrives on the recording thread, so drawing is posted to the UI thread;
				// the null check covers data arriving after releaseAudioEnvironment has cleared
				// audioView.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (audioView != null) {
							audioView.updateVisualizerFFT(bytes);
						}
					}
				});
			}

			@Override
			public void onRecordSuccess() {
			}

			@Override
			public void onRecordingError() {
				// Either error stops recording on the UI thread so bAudioFlag and the icon reset;
				// bRecordFlag stays true, so the path is still returned on back.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						recordAudioStop();
					}
				});
			}

			@Override
			public void onRecordSaveError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						recordAudioStop();
					}
				});
			}
		});
		recordingThread.start();
	}

	// Audio 녹음 중지
	private void stopAudioRecording() {
		if (recordingThread != null) {
			recordingThread.stopRecording();
			// Clearing the reference makes later calls, such as the one from onDestroy after a
			// normal stop, do nothing.
			recordingThread = null;
		}
	}

	// Audio 녹음 시작
	private void recordAudioStart() {
		startAudioRecording();
		bAudioFlag = true;
		// The stop icon tells the user the next press of btnAudio ends the recording.
		btnAudio.setImageResource(R.drawable.stop_on);
	}

	// Audio 녹음 중지
	private void recordAudioStop() {
		// Can be called while idle; then only the flag and icon are reset.
		stopAudioRecording();
		bAudioFlag = false;
		btnAudio.setImageResource(R.drawable.play_on);
	}

	// Audio 재생 ////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio 해제
	private void releaseAudioEnvironment() {
		// Leaves audioView null, which the FFT callback checks; onDestroy calls this after
		// playback is reset.
		audioView.release();
		audioView = null;
	}

	// Audio 리셋
	private void resetAudio() {
		if (playbackAudioManager != null) {
			playbackAudioManager.pause();
			playbackAudioManager.hideMediaController();
		}
		playbackAudioManager = null;
	}

	// 화면시작 ////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // Keypad를 보여주지 않음
		setContentView(R.layout.make_media_sound);
		_AppData = (ObvoRa_Data) getApplication();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.service_info));
		actionBar.setDisplayHomeAsUpEnabled(true);

		radioAudioRecord = (RadioButton) findViewById(R.id.audioRecord);
		radioAudioRecord.setOnClickListener(this);

		radioAudioFile = (RadioButton) findViewById(R.id.audioFile);
		radioAudioFile.setOnClickListener(this);

		btnAudio = (ImageButton) findViewById(R.id.btnAudio);
		btnAudio.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView);
		listView.setVisibility(View.GONE);
		listView.setOnItemClickListener(this);

		btnDelete = (ImageButton) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		btnDelete.setVisibility(View.GONE);

		// Start in record mode with nothing to return yet.
		iProcess = 0;
		bAudioFlag = false;
		bRecordFlag = false;
		// For example, with sMemoryPath "/sdcard/data" and app_ename "rec", this gives
		// "/sdcard/data/rec.wav".
		sAudioFile = _AppData.sMemoryPath + "/" + getString(R.string.app_ename) + ".wav";
		audioView = (VisualizerView) findViewById(R.id.audioView);
		setupVisualizer();
		helpLayout = (LinearLayout) findViewById(R.id.helpLayout);

		webView = (WebView) findViewById(R.id.webView);
		webView = _AppData.SetWebView(webView, true);
		webView.loadUrl("http://app.example/img/about.jpg");

		Intent i = getIntent();
		if (i != null) {
			String sFile = i.getStringExtra("File");
			// A caller-supplied file replaces the default path and shows the delete button.
			// bRecordFlag stays false.
			if (!_AppData.isNull(sFile).equals("")) {
				sAudioFile = sFile;
				btnDelete.setVisibility(View.VISIBLE);
			}
		}
	}

	// 화면처리 ////////////////////////////////////////////////////////////////////////////////////////////////
	// Back 버튼
	@Override
	public void onBackPressed() {
		// While browsing, back moves up one directory. Once the current directory equals
		// sMemoryPath, it leaves file mode and goes on as in record mode, returning the result.
		if (iProcess == 1) {
			String sDir = fileOper.getCurrentDir();
			if (sDir.equals(_AppData.sMemoryPath)) {
				iProcess = 0;
				// The recursive call now takes the record-mode branch, so leaving the root of the
				// browser also closes the screen.
				onBackPressed();
			} else {
				// Not yet at the root, so only the listing is moved one level up and redrawn; the
				// activity stays open.
				fileOper.toPreviousDir(sDir);
				fileOper.populateList();
				listFileInfo = fileOper.getDataSource();
				fileAdapter.notifyDataSetChanged();
			}
		} else {
			// A result is set only while bRecordFlag is true, that is, after a recording started
			// or a file was picked and not deleted since. A path passed in through the intent
			// alone returns no result. A running recording is stopped first.
			if (bRecordFlag) {
				if (bAudioFlag) recordAudioStop();
				Intent returnIntent = new Intent();
				// An empty path still produces a result, just without the "Data" extra.
				if (!sAudioFile.equals("")) {
					returnIntent.putExtra("Data", sAudioFile);
				}
				setResult(42, returnIntent);
			}
			super.onBackPressed();
		}

	}

	// 화면종료
	@Override
	protected void onDestroy() {
		// Runs in this order so any recording thread is stopped before the visualizer it draws to
		// is released.
		recordAudioStop();
		resetAudio();
		releaseAudioEnvironment();
		super.onDestroy();
	}

	// 버튼클릭 ////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDelete:
			// After a delete, nothing is returned on back until a new recording starts or a file
			// is picked.
			bRecordFlag = false;
			_AppData.DeleteFile(sAudioFile);
			btnDelete.setVisibility(View.GONE);
			break;
		case R.id.audioRecord:
			// Returning to record mode needs no stop, because entering file mode already ended any
			// recording.
			iProcess = 0;
			audioView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			helpLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.audioFile:
			// A running recording is stopped first so it does not keep writing while the list
			// replaces the visualizer.
			if (bAudioFlag) recordAudioStop();
			iProcess = 1;
			audioView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			helpLayout.setVisibility(View.GONE);

			fileOper = new FileBrowser(_AppData.sMemoryPath);
			fileAdapter = new FileAdapter();
			listView.setAdapter(fileAdapter);
			listView.setOnItemClickListener(this);
			fileOper.populateList();
			listFileInfo = fileOper.getDataSource();
			fileAdapter.notifyDataSetChanged();
			break;
		case R.id.btnAudio:
			// In file mode the record button is ignored.
			if (iProcess == 0) {
				if (!bAudioFlag) {
					recordAudioStart();
				} else {
					recordAudioStop();
				}
			}
			break;
		}
	}

	// 항목클릭 ////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listFileInfo != null) {
			// position indexes the same listFileInfo that the adapter drew, so the tapped row
			// matches its FileInfo.
			final FileInfo fileinfo = listFileInfo.get(position);
			final File file = new File(fileOper.getCurrentDir() + "/" + fileinfo.getFileName());

			switch (fileinfo.getFileType()) {
			case FOLDER:
			case FOLDER_FULL:
				// Folders that cannot be read are skipped and the listing stays unchanged.
				if (file.canRead()) {
					fileOper.setNextDir(fileinfo.getFileName(), false);
					fileOper.populateList();
					listFileInfo = fileOper.getDataSource();
					fileAdapter.notifyDataSetChanged();
				}
				break;
			case MUSIC:
				// Choosing a music file sets the path and bRecordFlag, and switches iProcess to 0
				// so that onBackPressed returns the path and closes the screen.
				sAudioFile = new File(fileOper.getCurrentDir() + "/" + fileinfo.getFileName()).toString();
				iProcess = 0;
				bRecordFlag = true;
				onBackPressed();
				break;
			// Any other file type does nothing when tapped.
			default:
				break;
			}
		}
	}

	// Adapter ////////////////////////////////////////////////////////////////////////////////////////////////
	private class FileAdapter extends BaseAdapter {

		/**
		 * Holds a row's child views in its tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			ImageView ivFileType;
			TextView tvFileName;
			TextView tvFileTime;
			TextView tvFileSize;
		}

		/**
		 * The number of items in the list is determined by the number of FileInfo objects in listFileInfo.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// Before the first listing exists this reports 0 rows, so the empty list draws without
			// touching listFileInfo.
			return listFileInfo == null ? 0 : listFileInfo.size();
		}

		/** Return the FileInfo Object in the dataSource according to "position". The list will use this to build each row */
		public Object getItem(int position) {
			return listFileInfo.get(position);
		}

		/** Use the array index as a unique id. */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflate a row if it does not exist
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row is inflated only when the list has none to reuse; otherwise the holder
				// stored in its tag is taken.
				convertView = inflater.inflate(R.layout.file_browser_list, null);
				// ViewHolder caches the TextView and ImageView widgets for performance
				holder = new ViewHolder();
				holder.ivFileType = (ImageView) convertView.findViewById(R.id.iv_file_type);
				holder.tvFileName = (TextView) convertView.findViewById(R.id.tv_file_name);
				holder.tvFileTime = (TextView) convertView.findViewById(R.id.tv_file_time);
				holder.tvFileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
				convertView.setTag(holder);
			} else { // Retrieve existing row
				holder = (ViewHolder) convertView.getTag();
			}

			// Set the filetype image from datasource based on the file type saved in the FileInfo object
			final FileInfo fileinfo = listFileInfo.get(position);
			// The icon follows the FileInfo type; JAR and ZIP share the same zip image.
			switch (fileinfo.getFileType()) {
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
			case JAR:
				holder.ivFileType.setImageResource(R.drawable.zip);
				break;
			case ZIP:
				holder.ivFileType.setImageResource(R.drawable.zip);
				break;
			case TAR:
				holder.ivFileType.setImageResource(R.drawable.tar);
				break;
			default:
				break;
			}

			holder.tvFileName.setText(fileinfo.getFileName());
			holder.tvFileTime.setText(fileinfo.getFileTime());
			if (fileinfo.getFileType() == FileInfo.Type.FOLDER || fileinfo.getFileType() == FileInfo.Type.FOLDER_FULL) {
				// For folders, getFileSize holds an item count, shown for example as "12 Files".
				holder.tvFileSize.setText(fileinfo.getFileSize() + " Files"); // Add File count to size field for folder type
			} else {
				holder.tvFileSize.setText(fileinfo.getFileSize());// For non-folder type, show the file size
			}

			return convertView;
		} // End of getView override
	}
}
