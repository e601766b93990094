/*
 * Shows a sound section and a movie section for the current page, each hidden entirely when its
 * path in the shared application data is null. Touching the visualizer or video surface starts
 * playback through a manager built on demand, and a later touch tears it down. The make buttons
 * start Make_MediaSound or Make_MediaMovie for a result (request codes 42 and 41), whose "Data"
 * extra becomes the new path. The delete buttons remove the file and store an empty path. Each
 * path lives both in a pContents field and in the content object with the same ID, 41 for movie
 * and 42 for sound.
 */
package com.obvora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obvora.activity.Make_MediaMovie;
import com.obvora.activity.Make_MediaSound;
import com.obvora.common.ObvoRa_Data;
import com.obvora.common.PageContents;
import com.skd.androidrecording.audio.AudioPlaybackManager;
import com.skd.androidrecording.video.AdaptiveSurfaceView;
import com.skd.androidrecording.video.PlaybackHandler;
import com.skd.androidrecording.video.VideoPlaybackManager;
import com.skd.androidrecording.visualizer.VisualizerView;
import com.skd.androidrecording.visualizer.renderer.BarGraphRenderer;

public class Make_MediaPage extends Fragment implements View.OnClickListener, View.OnTouchListener {
	private View rootView = null;

	/**
	 * Application object cast in onCreateView and shared with other pages; every method that reads
	 * pContents assumes onCreateView has already run.
	 */
	private ObvoRa_Data _AppData = null;
	
	private FragmentActivity mainActivity = null;

	/**
	 * Non-null only while a video session is active; null means the next touch on videoView builds
	 * a new manager.
	 */
	private VideoPlaybackManager playbackVideoManager = null;
	private PlaybackHandler playbackVideoHandler = null;
	private AdaptiveSurfaceView videoView = null;
	
	/**
	 * Same lifecycle as the video manager, but for the sound path and the visualizer view.
	 */
	private AudioPlaybackManager playbackAudioManager = null;
	private PlaybackHandler playbackAudioHandler = null;
	private VisualizerView audioView = null;
	
	private ImageButton btnVideoDelete = null;
	private ImageButton btnMakeVideo = null;
	private ImageButton btnAudioDelete = null;
	private ImageButton btnMakeAudio = null;
	
	private Context context  = null;

	/**
	 * If no content object has the given ID, nothing is stored and the call is silently a no-op.
	 */
	public void setMediaData(int iID, String sData) {
		PageContents.ContentObject pObject = _AppData.pContents.searchContent(iID);
		if (pObject != null) {
			pObject.sData = sData;
			_AppData.pContents.setData(pObject);
		}
	}

	/**
	 * A null path means its section was hidden in makeScreen, so only paths that exist are copied
	 * into content objects 41 and 42.
	 */
	public void saveData() {
		if (mainActivity != null) {
			// This code will always run on the UI thread, therefore is safe to modify UI elements.
			mainActivity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	if (_AppData.pContents.sTxtMovie != null)
			    		setMediaData(41, _AppData.pContents.sTxtMovie);
	
			    	if (_AppData.pContents.sTxtSound != null)
			    		setMediaData(42, _AppData.pContents.sTxtSound);
			    }
			});
		}
	}

	/**
	 * Pauses first, then hides the controller and disposes; nulling both fields afterwards lets
	 * the next touch build a fresh session, and makes a repeated call harmless.
	 */
	public void resetAudio() {
		if (playbackAudioManager != null) {
		    if (playbackAudioManager.isPlaying())
		    	playbackAudioManager.pause();
		    
		    playbackAudioManager.hideMediaController();
		    playbackAudioManager.dispose();
		}
		
	    playbackAudioManager = null;
	    playbackAudioHandler = null;
	}
	
	public void resetVideo() {
		if (playbackVideoManager != null) {
		    if (playbackVideoManager.isPlaying())
		    	playbackVideoManager.pause();
		    
		    playbackVideoManager.hideMediaController();
		    playbackVideoManager.dispose();
		}
		
		playbackVideoManager = null;
	    playbackVideoHandler = null;
	}

	/**
	 * A null path hides the whole layout and leaves that section's button and view fields null,
	 * while an empty path keeps the layout but hides only the delete button.
	 */
	private void makeScreen() {
		if (mainActivity != null) {
			// This code will always run on the UI thread, therefore is safe to modify UI elements.
			mainActivity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
					if (_AppData.pContents.sTxtSound != null) {
						btnAudioDelete = (ImageButton) rootView.findViewById(R.id.btnAudioDelete);
						btnAudioDelete.setOnClickListener(Make_MediaPage.this);
						btnMakeAudio = (ImageButton) rootView.findViewById(R.id.btnMakeAudio);
						btnMakeAudio.setOnClickListener(Make_MediaPage.this);
	
						audioView = (VisualizerView) rootView.findViewById(R.id.audioView);
						audioView.setOnTouchListener(Make_MediaPage.this);
						// The bar renderer is attached only when the sound section is shown, since
						// audioView stays null otherwise.
						setupVisualizer();	
	
						if (_AppData.pContents.sTxtSound.equals(""))
							btnAudioDelete.setVisibility(View.GONE);
					}
					else {
						LinearLayout layoutAudio = (LinearLayout) rootView.findViewById(R.id.audioLayout);
						layoutAudio.setVisibility(View.GONE);
					}
					
					if (_AppData.pContents.sTxtMovie != null) {
						btnVideoDelete = (ImageButton) rootView.findViewById(R.id.btnVideoDelete);
						btnVideoDelete.setOnClickListener(Make_MediaPage.this);
						btnMakeVideo = (ImageButton) rootView.findViewById(R.id.btnMakeVideo);
						btnMakeVideo.setOnClickListener(Make_MediaPage.this);
			
						videoView = (AdaptiveSurfaceView) rootView.findViewById(R.id.videoView);
						videoView.setOnTouchListener(Make_MediaPage.this);
			
						if (_AppData.pContents.sTxtMovie.equals(""))
							btnVideoDelete.setVisibility(View.GONE);
					}
					else {
						LinearLayout layoutVideo = (LinearLayout) rootView.findViewById(R.id.videoLayout);
						layoutVideo.setVisibility(View.GONE);
					}
			    }
			});
		}		
	}

    /**
     * The field is updated even when content object 41 is missing, so later playback, make and
     * save calls still see the new path.
     */
    public void SetVideoFile(String sFile) {
		PageContents.ContentObject pObject = _AppData.pContents.searchContent(41);
		_AppData.pContents.sTxtMovie = sFile;
		
		if (pObject != null) {
			pObject.sData = _AppData.pContents.sTxtMovie;
			_AppData.pContents.setData(pObject);
		}
	}
	
    public void SetAudioFile(String sFile) {
		PageContents.ContentObject pObject = _AppData.pContents.searchContent(42);
		_AppData.pContents.sTxtSound = sFile;
		
		if (pObject != null) {
			pObject.sData = _AppData.pContents.sTxtSound;
			_AppData.pContents.setData(pObject);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Codes match those passed in onClick: 41 for movie, 42 for sound. A null intent leaves
    	// the stored path unchanged.
    	if(requestCode == 41) {
    		if (data != null) {
    			SetVideoFile(data.getStringExtra("Data"));
    			// A path now exists, so the delete button hidden for an empty path is shown again.
    			btnVideoDelete.setVisibility(View.VISIBLE);
            }
        }
    	else if(requestCode == 42) {
    		if (data != null) {
    			SetAudioFile(data.getStringExtra("Data"));
    			btnAudioDelete.setVisibility(View.VISIBLE);
            }
        }
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.make_mediapage, container, false); 
	    
		mainActivity = getActivity();
		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Inflater context is kept for building playback managers later in onTouch.
		context = inflater.getContext();
		_AppData = (ObvoRa_Data) mainActivity.getApplication();
		// Cleared so a recreated view never reuses a manager tied to an earlier view.
		playbackAudioManager = null;
		playbackVideoManager = null;
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
		// Runs here because makeScreen needs rootView and _AppData, both set in onCreateView.
		makeScreen();
	}
	
	/**
	 * Not a framework callback, so the host activity has to call it; paths are saved before
	 * players are disposed.
	 */
	public void onBackPressed() {
		saveData();
		resetAudio();
		resetVideo();
	}

	/**
	 * Releases both players when the view goes away, since their managers hold references to views
	 * of this layout.
	 */
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    resetAudio();
	    resetVideo();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The event's action is not checked, so each delivered event toggles: with a non-empty
		// path and no manager it starts a session, and with a manager it resets it.
		switch(v.getId()) {
		case R.id.audioView:
			// An empty path means nothing is recorded, so touches on the visualizer are ignored.
			if (!_AppData.pContents.sTxtSound.equals("")) {
				if (playbackAudioManager == null) {
		            playbackAudioHandler = new PlaybackHandler() {
		                @Override
		                public void onPreparePlayback() {
		            		// Called by the manager once playback is prepared; the controller is
		            		// shown again on the UI thread, and the null check covers a reset done
		            		// in between.
		            		if (mainActivity != null) {
		            			// This code will always run on the UI thread, therefore is safe to modify UI elements.
		            			mainActivity.runOnUiThread(new Runnable() {
		            			    @Override
		            			    public void run() {
		    		                    if (playbackAudioManager != null)
		    		                    	playbackAudioManager.showMediaController();
		            			    }
		            			});
		            		}		
		                }
		            };
		            playbackAudioManager = new AudioPlaybackManager(context, audioView, playbackAudioHandler);
		            playbackAudioManager.setupPlayback(_AppData.pContents.sTxtSound);
	                playbackAudioManager.showMediaController();
					
					// This break skips the resetAudio call below so the session just created
					// survives.
					break;
				}

				// Reached only when a manager already exists, so this touch ends the running
				// session.
				resetAudio();
			}
			break;
		case R.id.videoView:
			// Same toggle as the sound case: an empty movie path ignores the touch.
			if (!_AppData.pContents.sTxtMovie.equals("")) {
	            if (playbackVideoManager == null) {
		            playbackVideoHandler = new PlaybackHandler() {
		                @Override
		                public void onPreparePlayback() {
		            		if (mainActivity != null) {
		            			// This code will always run on the UI thread, therefore is safe to modify UI elements.
		            			mainActivity.runOnUiThread(new Runnable() {
		            			    @Override
		            			    public void run() {
		    		                    if (playbackVideoManager != null)
		    		                    	playbackVideoManager.showMediaController();
		            			    }
		            			});
		            		}		
		                }
		            };
		            playbackVideoManager = new VideoPlaybackManager(context, videoView, playbackVideoHandler);
		            playbackVideoManager.setupPlayback(_AppData.pContents.sTxtMovie);
	                playbackVideoManager.showMediaController();
		            
	            	// Skips resetVideo so the newly built session is kept.
	            	break;
	            };
	            
	            resetVideo();
			}
			break;
		}

		// Returns false, so the touch is not reported as consumed.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnMakeAudio:
			{
				Intent intent = new Intent(mainActivity, Make_MediaSound.class);
				
				if(intent != null) {
					// An existing path is passed as the "File" extra; with an empty path no extra
					// is sent.
					if (!_AppData.pContents.sTxtSound.equals(""))
						intent.putExtra("File", _AppData.pContents.sTxtSound);
					startActivityForResult(intent, 42);
				}
				break;
			}
			case R.id.btnMakeVideo:
			{
				Intent intent = new Intent(mainActivity, Make_MediaMovie.class);
				
				if(intent != null) {
					if (!_AppData.pContents.sTxtMovie.equals(""))
						intent.putExtra("File", _AppData.pContents.sTxtMovie);
					startActivityForResult(intent, 41);
				}
				break;
			}
			case R.id.btnAudioDelete:
				// The file is deleted before the path is cleared, because SetAudioFile("") also
				// overwrites content object 42.
				_AppData.DeleteFile(_AppData.pContents.sTxtSound);
				SetAudioFile("");
				btnAudioDelete.setVisibility(View.GONE);
				break;
			case R.id.btnVideoDelete:
				// Same order as the sound case, clearing content object 41.
				_AppData.DeleteFile(_AppData.pContents.sTxtMovie);
				SetVideoFile("");
				btnVideoDelete.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	/**
	 * The green paint is mostly opaque (alpha 200 of 255); the renderer is added to the
	 * visualizer, which draws it during audio playback.
	 */
	private void setupVisualizer() {
		Paint paint = new Paint();
		paint.setStrokeWidth(5f);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(200, 0, 127, 14)); // change this value to find best color
		BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(2, paint, false);
		audioView.addRenderer(barGraphRendererBottom);
	}
}
