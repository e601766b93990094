/*
 * Builds one page of a note as an absolute layout of text, picture, memo, note, movie and sound
 * boxes, placed from a template string, and saves or loads that page through the shared
 * ObvoRa_Data object. displayLayout parses the template, and the make*View methods create each box
 * and record it in fixed arrays indexed by content id. makeArrayContents then wraps those arrays
 * into an ordered ContentObject list, which setData, setContentBox and the listener setters walk.
 * setEnvironment and setViewSize must run before any layout, because box creation reads _AppData
 * and scales positions by the screen size. savePageData captures and uploads the page and writes
 * its entries as JSON rows in FS_Data; loadPageData rebuilds a page from such a row.
 */
package com.obvora.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.obvora.R;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.skd.androidrecording.video.AdaptiveSurfaceView;
import com.skd.androidrecording.video.PlaybackHandler;
import com.skd.androidrecording.video.VideoPlaybackManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content ids pick the box kind and array slot: 1–10 main text (index id-1), 11–20 pictures
 * (id-11), 21–30 memos (id-21), 31–40 notes (id-31), 41 the movie and 42 the sound.
 */
public class PageContents extends AbsoluteLayout {
	public FragmentActivity mainActivity;
	public Context context;
	public ObvoRa_Data _AppData;

    /**
     * Rebuilt by makeArrayContents in a fixed order, so each entry's iIndex equals its list
     * position, and setData(ContentObject) relies on that.
     */
    public ArrayList<ContentObject> pObjectArray;
	public int iScreenWidth;
	public int iScreenHeight;

	/**
	 * Each String array holds the saved value for the view at the same index in the View array
	 * that follows it; setData and the make*View methods keep the pair in step.
	 */
	public String[] sTxtEdit;
    public TextView[] txtEdit;
	
	public String[] sTxtImage;
	public ImageView[] imgPicture;
	
	public String[] sTxtMemo;
	public ImageView[] imgMemo;

	public String[] sTxtNote;
	public TextView[] txtNote;
    public String sTxtMovie;
	public AdaptiveSurfaceView surfaceView;
    public String sTxtSound;
	public ImageView imgSound;

	/**
	 * iOpenFlag 0 maps to the make_menu03 security text and any other value to make_menu02;
	 * iViewFrame 0, 1 and 2 choose the border, border_back and border_noline drawables.
	 */
	public String sBackground;
	public String sSecurity;
	public int iTemplate;
	public int iOpenFlag;
	public int iViewFrame;
	public long lCurrentTime;

	public static int TEXT_TYPE = 1;
	public static int IMAGE_TYPE = 2;
	public static int MOVIE_TYPE = 3;
	public static int SOUND_TYPE= 4;
	
	/**
	 * Pairs one page box with its saved data; iID is copied from the view's id so lookups by
	 * content id work.
	 */
	public class ContentObject {
		public String sType;
		public String sTitle;
		public String sData;
		public Object objView; 
		public int iObjType;
		public int iID;
		public int iAlign;
        public int iIndex;

		ContentObject(int iIndex, String sType, String sTitle, String sData, Object objView) {
			this.sType = sType;
			this.sTitle = sTitle;
			this.sData = sData;
			this.objView = objView;
			// When the view is null, iObjType and iID stay 0, so such entries match
			// searchContent(0) and never match a real layout id.
			if (this.objView != null) {
				if (sType.equals("Text")) {
					this.iObjType = PageContents.TEXT_TYPE;
					this.iID = ((TextView)this.objView).getId();
				} else if (sType.equals("Image")) {
					this.iObjType = PageContents.IMAGE_TYPE;
					// Memo entries are typed Image but titled MemoN, so they are classed as text
					// here.
					if (sTitle.contains("Memo")) {
						this.iObjType = PageContents.TEXT_TYPE;
					}
					this.iID = ((ImageView)this.objView).getId();
				} else if (sType.equals("Movie")) {
					this.iObjType = PageContents.MOVIE_TYPE;
					this.iID = ((AdaptiveSurfaceView)this.objView).getId();
				} else if (sType.equals("Sound")) {
					this.iObjType = PageContents.SOUND_TYPE;
					this.iID = ((ImageView)this.objView).getId();
				}
			}
			// Align 1 means FIT_XY for pictures; loadPageData overwrites it from the saved JSON.
			this.iAlign = 1;
			this.iIndex = iIndex;
		}
	}

	/**
	 * false resets the whole page, while true only drops the picture views before displayLayout
	 * recreates them; in neither case are the movie and sound paths reset.
	 */
	public void clearContents(boolean bFlag) {
		if (bFlag == false) {
			// Array sizes fix how many slots each id range can fill: 7 main texts, 5 pictures, 5
			// memos and 10 notes.
			this.sTxtEdit = new String[7];
			this.txtEdit = new TextView[7];

			this.sTxtImage = new String[5];
			this.imgPicture = new ImageView[5];

			this.sTxtMemo = new String[5];
			this.imgMemo = new ImageView[5];
			
			this.sTxtNote = new String[10];
			this.txtNote = new TextView[10];

			this.surfaceView = null;

			this.imgSound = null;
			
			this.sBackground = "";
			// Needs context already set, which is why the constructor assigns it before calling
			// this method.
			this.sSecurity = this.context.getString(R.string.make_menu03);
			this.iTemplate = 0;
			this.iOpenFlag = 0;
			this.iViewFrame = 0;
			this.lCurrentTime = 0;
			
			this.setBackgroundColor(Color.WHITE);
		} else {
			for (int i=0;i<5;i++) {
				this.imgPicture[i] = null;
			}
		}
	}

	public PageContents(Context context) {
		super(context);
		
		this.context = context;
		this.clearContents(false);
	}
	
	/**
	 * Converts paper units to screen pixels, multiplying before dividing so integer division loses
	 * less; for a screen 720 wide against a paper width of 1440, x = 300 becomes 720*300/1440 =
	 * 150.
	 */
	public AbsoluteLayout.LayoutParams makePosition(int iX, int iY, int iWidth, int iHeight) {
		return new AbsoluteLayout.LayoutParams(
				(iScreenWidth * iWidth / ObvoRa_Data.PAPER_WIDTH),
				(iScreenHeight * iHeight / ObvoRa_Data.PAPER_HEIGHT),
				(iScreenWidth * iX / ObvoRa_Data.PAPER_WIDTH),
				(iScreenHeight * iY / ObvoRa_Data.PAPER_HEIGHT));
	}

	/**
	 * The image loads asynchronously, so the background appears only once the listener fires; an
	 * empty path clears it at once.
	 */
	public void setBackgroundImage() {
		if (_AppData.isNull(this.sBackground).equals("") == false) {
			_AppData.imgLoader.loadImage(this.sBackground, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        super.onLoadingComplete(imageUri, view, loadedImage);
			        setBackgroundDrawable(new BitmapDrawable(loadedImage));
			    }
			});
		} else {
			this.setBackgroundDrawable(null);
		}
	}
	
	/**
	 * Returns the first entry whose iID matches, or null when none does, so callers such as
	 * makeDefaultValue must have a matching id.
	 */
	public ContentObject searchContent(int iID) {
		ContentObject objReturn = null;
		for (ContentObject item : pObjectArray) {
			if (item != null && item.iID == iID) {
				objReturn = item;
				break;
			}
		}
		return objReturn;
	}

	/**
	 * Only entries with non-null data get the frame border, so boxes cleared by displayLayout keep
	 * the border they were created with.
	 */
	public void setContentBox() {
		int iLine = R.drawable.border;
		if (this.iViewFrame == 1) {
			iLine = R.drawable.border_back;
		} else if (this.iViewFrame == 2) {
			iLine = R.drawable.border_noline;
		}

		// The cast for each entry follows its sType, so the sound entry, typed Image, is handled
		// as an ImageView.
		for (ContentObject item : this.pObjectArray) {
			if (item != null && item.sData != null) {
				if (item.sType.equals("Text")) {
					((TextView)item.objView).setBackgroundResource(iLine);
				} else if (item.sType.equals("Image")) {
					((ImageView)item.objView).setBackgroundResource(iLine);
				} else if (item.sType.equals("Movie")) {
					((AdaptiveSurfaceView)item.objView).setBackgroundResource(iLine);
				} else if (item.sType.equals("Sound")) {
					((ImageView)item.objView).setBackgroundResource(iLine);
				}
			}
		}
	}
    public void setViewFrame(int iType) {
        this.iViewFrame = iType;
    }
	public void setOpenFlag(int iFlag) {
		this.iOpenFlag = iFlag;
	}
	public void setTemplate(int iNo) {
		this.iTemplate = iNo;
	}
	
	/**
	 * savePageData later turns this security text back into the 1 or 0 stored in fd_open, so both
	 * must use the same strings.
	 */
	public void applyOpenFlag() {
		if (this.iOpenFlag == 0) {
			this._AppData.sSecurity = this.context.getString(R.string.make_menu03);
		} else {
			this._AppData.sSecurity = this.context.getString(R.string.make_menu02);
		}
		
		// Tells the receiver registered under MakePageMenu.Receiver that the open type has
		// changed.
		_AppData.sendBroadcast("MakePageMenu.Receiver", "MsgType", "Open Type Change");
	}

	/**
	 * Applies to entries that have data, in the same way as setContentBox; call it after
	 * makeArrayContents, since it walks pObjectArray.
	 */
	public void setClickListener(OnClickListener clickListener) {
		for (ContentObject item : this.pObjectArray) {
			if (item != null && item.sData != null) {
				if (item.sType.equals("Text")) {
					((TextView)item.objView).setOnClickListener(clickListener);
				} else if (item.sType.equals("Image")) {
					((ImageView)item.objView).setOnClickListener(clickListener);
				} else if (item.sType.equals("Movie")) {
					((AdaptiveSurfaceView)item.objView).setOnClickListener(clickListener);
				} else if (item.sType.equals("Sound")) {
					((ImageView)item.objView).setOnClickListener(clickListener);
				}
			}
		}
	}
	public void setLongClickListener(OnLongClickListener longClickListener) {
		for (ContentObject item : this.pObjectArray) {
			if (item != null && item.sData != null) {
				if (item.sType.equals("Text")) {
					((TextView)item.objView).setOnLongClickListener(longClickListener);
				} else if (item.sType.equals("Image")) {
					((ImageView)item.objView).setOnLongClickListener(longClickListener);
				} else if (item.sType.equals("Movie")) {
					((AdaptiveSurfaceView)item.objView).setOnLongClickListener(longClickListener);
				} else if (item.sType.equals("Sound")) {
					((ImageView)item.objView).setOnLongClickListener(longClickListener);
				}
			}
		}
	}

	/**
	 * bFlag true means edit mode: the frame border follows iViewFrame and the stored or default
	 * text is shown; false always uses the plain border and leaves the text empty.
	 */
	public TextView makeTextView(boolean bFlag, int id, int iSize, int iX, int iY, int iWidth, int iHeight, int iAdjust) {
		String sText = null;
		int iLine = R.drawable.border;
		if (bFlag == true) {
			if (this.iViewFrame == 1) {
				iLine = R.drawable.border_back;
			} else if (this.iViewFrame == 2) {
				iLine = R.drawable.border_noline;
			}
		}

		// Template alignment codes: 11 gives vertical centre at the left, 2 gives full centre, and
		// any other value gives top-left.
		if (iAdjust == 11) {
			iAdjust = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		} else if (iAdjust == 2) {
			iAdjust = Gravity.CENTER;
		} else {
			iAdjust = Gravity.TOP | Gravity.LEFT;
		}		

		TextView txtMsg;
		txtMsg = new TextView(this.context);	
		txtMsg.setId(id);
		txtMsg.setLayoutParams(this.makePosition(iX, iY, iWidth, iHeight));
		
		// A stored value wins over the default; otherwise id 1 gets make_msg1, id 2 gets make_msg0
		// and ids 3 and up get make_msg2, and the chosen text is stored back.
		if ((id >= 1) && (id <= 10)) {
			int iIndex = id - 1; 
			if (iIndex == 0) {
				sText = this.context.getString(R.string.make_msg1);
			} else if (iIndex == 1) {
				sText = this.context.getString(R.string.make_msg0);
			} else {
				sText = this.context.getString(R.string.make_msg2);
			}
			this.txtEdit[iIndex] = txtMsg;
			if (_AppData.isNull(this.sTxtEdit[iIndex]).equals("") == false) {
				sText = this.sTxtEdit[iIndex];
			}
			this.sTxtEdit[iIndex] = sText;
		} else if ((id >= 31) && (id <= 40)) {
			int iIndex = id - 31; 
			this.txtNote[iIndex] = txtMsg;
			// Notes with no stored text default to make_msg1 and keep that as their stored value.
			if (_AppData.isNull(this.sTxtNote[iIndex]).equals("") == true) {
				sText = this.context.getString(R.string.make_msg1);
			} else {
				sText = this.sTxtNote[iIndex];
			}
			this.sTxtNote[iIndex] = sText;
		}
		// The view is added before styling; its size and place come from the layout params set
		// above.
		this.addView(txtMsg);
		txtMsg.setTextColor(Color.parseColor("#FF808080"));
		txtMsg.setTextSize(iSize);
		txtMsg.setTypeface(null, Typeface.BOLD);
		txtMsg.setGravity(iAdjust);
		txtMsg.setBackgroundColor(Color.parseColor("#00FFFFFF"));
		txtMsg.setBackgroundResource(iLine);
		if (bFlag && (sText != null)) {
			txtMsg.setText(sText);
		}

		int iPadding = _AppData.convertDpToPixel(2.0F);
		txtMsg.setPadding(iPadding, _AppData.convertDpToPixel(1.0F), iPadding, iPadding);
		
		return txtMsg;
	}

	/**
	 * Pictures load their stored file path, while memos show only the accept_on icon once they
	 * have text; an empty value shows the blank image from setImageBitmap.
	 */
	public ImageView makeImageView(boolean bFlag, int id, int iX, int iY, int iWidth, int iHeight) {
		String sFile = null;
		int iLine = R.drawable.border;
		if (bFlag == true) {
			if (this.iViewFrame == 1) {
				iLine = R.drawable.border_back;
			} else if (this.iViewFrame == 2) {
				iLine = R.drawable.border_noline;
			}
		}				
		ImageView imgView;

		imgView = new ImageView(this.context);
		imgView.setId(id);
		imgView.setLayoutParams(makePosition(iX, iY, iWidth, iHeight));
		
		// isNull normalises the stored value and writes it back, so later equals checks operate on
		// what isNull returns.
		if ((id >= 11) && (id <= 20)) {
			int iIndex = id - 11; 
			this.imgPicture[iIndex] = imgView;
			this.sTxtImage[iIndex] = _AppData.isNull(this.sTxtImage[iIndex]);
			sFile = this.sTxtImage[iIndex]; 
		} else if ((id >= 21) && (id <= 30)) {
			int iIndex = id - 21; 
			this.imgMemo[iIndex] = imgView;
			this.sTxtMemo[iIndex] = _AppData.isNull(this.sTxtMemo[iIndex]);
			sFile = this.sTxtMemo[iIndex];
			// Memo 25 gets a date label for today when empty, so its stored value is non-empty and
			// it shows the icon.
			if (id == 25) {
				String sDate = "작성일 : " + (new SimpleDateFormat("yyyy년 MM월 dd일").format(new Date()));
				if (_AppData.isNull(this.sTxtMemo[iIndex]).equals("") == true) {
					sFile = sDate;
				} else {
					sFile = this.sTxtMemo[iIndex];
				}
				this.sTxtMemo[iIndex] = sFile;
			}
		}

		this.addView(imgView);
		imgView.setBackgroundResource(iLine);
		imgView.setScaleType(ScaleType.FIT_XY);
		if (sFile.equals("")) {
			_AppData.setImageBitmap(imgView, null);
		} else {
			if ((id >= 11) && (id <= 20)) {
				_AppData.setImageBitmap(imgView, sFile); 
			} else {
				// For memos the icon only marks that text exists; the memo text itself stays in
				// sTxtMemo.
				imgView.setImageBitmap(BitmapFactory.decodeResource(_AppData.resource, R.drawable.accept_on));
			}
		}
		
		return imgView;
	}

    public VideoPlaybackManager playbackVideoManager;
	/**
	 * Plays the path in _AppData.pContents.sTxtMovie, not this page's field, on the given view or,
	 * when that is null, on surfaceView.
	 */
	public void moviePlayer(AdaptiveSurfaceView movieView) {
        PlaybackHandler playbackVideoHandler = new PlaybackHandler() {
            @Override
            public void onPreparePlayback() {
            }
        };
        // Keeps the manager in a field so movieStop can stop and dispose of it later.
        playbackVideoManager = new VideoPlaybackManager(context, movieView == null ? surfaceView : movieView, playbackVideoHandler);
        playbackVideoManager.setupPlayback(_AppData.pContents.sTxtMovie);
        playbackVideoManager.getPlayerManager().startPlaying();
	}
	
	/**
	 * Nulls the manager after disposing of it, so a second call does nothing.
	 */
	public void movieStop() {
        if (playbackVideoManager != null) {
            playbackVideoManager.getPlayerManager().stopPlaying();
            playbackVideoManager.dispose();
            playbackVideoManager = null;
        }
	}
	
	/**
	 * Only id 41 registers the view as surfaceView and normalises sTxtMovie; an empty path shows
	 * the blank movie bitmap.
	 */
	public AdaptiveSurfaceView makeMovieView(boolean bFlag, int id, int iX, int iY, int iWidth, int iHeight) {
		String sFile = null;
		int iLine = R.drawable.border;
		if (bFlag == true) {
			if (this.iViewFrame == 1) {
				iLine = R.drawable.border_back;
			} else if (this.iViewFrame == 2) {
				iLine = R.drawable.border_noline;
			}
		}				

		AdaptiveSurfaceView movieView;
		movieView = new AdaptiveSurfaceView(this.context);
		movieView.setId(id);
		movieView.setLayoutParams(makePosition(iX, iY, iWidth, iHeight));

		if (id == 41) {
			this.surfaceView = movieView;
			sFile = _AppData.isNull(this.sTxtMovie);
			this.sTxtMovie = sFile;
		}
		
		this.addView(movieView);
		movieView.setBackgroundResource(iLine);
		if (sFile.equals("")) {
			_AppData.setMovieBitmap(movieView, null);
		}
		
		return movieView;
	}

	/**
	 * Only id 42 registers the sound view and normalises sTxtSound; a non-empty path gets its icon
	 * later, through setMusicObject.
	 */
	public ImageView makeMusicView(boolean bFlag, int id, int iX, int iY, int iWidth, int iHeight) {
		String sFile = null;
		int iLine = R.drawable.border;
		if (bFlag == true) {
			if (this.iViewFrame == 1) {
				iLine = R.drawable.border_back;
			} else if (this.iViewFrame == 2) {
				iLine = R.drawable.border_noline;
			}
		}				
		
		ImageView imgView;
		imgView = new ImageView(this.context);
		imgView.setId(id);
		imgView.setLayoutParams(makePosition(iX, iY, iWidth, iHeight));

		if (id == 42) {
			this.imgSound = imgView;
			sFile = _AppData.isNull(sTxtSound);
			this.sTxtSound = sFile;
		}

		this.addView(imgView);
		imgView.setBackgroundResource(iLine);
		imgView.setScaleType(ScaleType.FIT_XY);
		if (sFile.equals("")) {
			_AppData.setImageBitmap(imgView, null);
		}

		return imgView;
	}
	
	/**
	 * Order gives 29 entries: Title 0, Tail 1, Body1–5 at 2–6, picture and memo pairs at 7–16
	 * (Image1 at 7, Memo1 at 8), Note1–10 at 17–26, Movie 27 and Sound 28.
	 */
	public void makeArrayContents() {
		int iIndex = 0;
        this.pObjectArray = new ArrayList<ContentObject>();
		this.pObjectArray.add(new ContentObject(iIndex++, "Text", "Title", this.sTxtEdit[0], this.txtEdit[0]));
		this.pObjectArray.add(new ContentObject(iIndex++, "Text", "Tail", this.sTxtEdit[1], this.txtEdit[1]));
		for (int i=0;i<5;i++) {
			this.pObjectArray.add(new ContentObject(iIndex++, "Text", "Body" + String.valueOf(i + 1), this.sTxtEdit[2 + i], this.txtEdit[2 + i]));
		}
		// Picture and memo entries alternate, so Image i sits at 7+2i and Memo i at 8+2i.
		for (int i=0;i<5;i++) {
			this.pObjectArray.add(new ContentObject(iIndex++, "Image", "Image" + String.valueOf(i + 1), this.sTxtImage[i], this.imgPicture[i]));
			this.pObjectArray.add(new ContentObject(iIndex++, "Image", "Memo" + String.valueOf(i + 1), this.sTxtMemo[i], this.imgMemo[i]));
		}
		for (int i=0;i<10;i++) {
			this.pObjectArray.add(new ContentObject(iIndex++, "Text", "Note" + String.valueOf(i + 1), this.sTxtNote[i], this.txtNote[i]));
		}
		// Boxes the template did not create still get entries, with null views and iID 0.
		this.pObjectArray.add(new ContentObject(iIndex++, "Movie", "Movie", this.sTxtMovie, this.surfaceView));
		this.pObjectArray.add(new ContentObject(iIndex++, "Image", "Sound", this.sTxtSound, this.imgSound));
	}

	/**
	 * Records are separated by slashes, with comma-separated fields and spaces removed; text
	 * records are id,size,x,y,w,h,align and the others id,x,y,w,h. iMinus is subtracted from y,
	 * and bFlag is passed on as edit mode.
	 */
	public void displayLayout(String sData, int iMinus, boolean bFlag) {
		// 텍스트 객체 : 컨텐츠 번호(1~10), 글자크기, X좌표, Y좌표, 너비, 높이, 정렬
		// 그림 객체 : 컨텐츠 번호(11~20), X좌표, Y좌표, 너비, 높이
		String[] sListData = sData.split("/");  
		if (sListData != null) {
			// Picture views are dropped and all child views removed before rebuilding, so the
			// arrays never point at views from an earlier layout.
			this.clearContents(true);
			this.removeAllViews();
			
			String[] sImage = new String[5];
			String[] sCell;
			int iType;
			// First pass notes which picture slots the template uses; the next loop clears stored
			// pictures for unused slots, so a picture is not kept for a slot without a box.
			for (String item : sListData) {
				sCell = item.replace(" ", "").split(",");
				iType = Integer.valueOf(sCell[0]);
				if ((iType >= 11) && (iType <= 20)) {
					sImage[iType - 11] = "O";
				}
			}
			for (int i=0;i<5;i++) {
				if (_AppData.isNull(sImage[i]).equals("O") == false) {
					this.sTxtImage[i] = null;
				}
			}
			
			// Second pass creates the views, storing each in the array slot for its id range; ids
			// outside 1–42 are skipped.
			for (String item : sListData) {
				sCell = item.replace(" ", "").split(",");
				iType = Integer.valueOf(sCell[0]);
				if ((iType >= 1) && (iType <= 10)) {
					// 기본 텍스트상자
					this.makeTextView(bFlag, iType, Integer.valueOf(sCell[1]), Integer.valueOf(sCell[2]), Integer.valueOf(sCell[3]) - iMinus, Integer.valueOf(sCell[4]), Integer.valueOf(sCell[5]), Integer.valueOf(sCell[6]));
				} else if ((iType >= 11) && (iType <= 20)) {
					// 그림상자
					this.makeImageView(bFlag, iType, Integer.valueOf(sCell[1]), Integer.valueOf(sCell[2]) - iMinus, Integer.valueOf(sCell[3]), Integer.valueOf(sCell[4]));
				} else if ((iType >= 21) && (iType <= 30)) {
					// 메모상자
					this.makeImageView(bFlag, iType, Integer.valueOf(sCell[1]), Integer.valueOf(sCell[2]) - iMinus, Integer.valueOf(sCell[3]), Integer.valueOf(sCell[4]));
				} else if ((iType >= 31) && (iType <= 40)) {
					this.makeTextView(bFlag, iType, Integer.valueOf(sCell[1]), Integer.valueOf(sCell[2]), Integer.valueOf(sCell[3]) - iMinus, Integer.valueOf(sCell[4]), Integer.valueOf(sCell[5]), Integer.valueOf(sCell[6]));
				} else if (iType == 41) {
					this.makeMovieView(bFlag, iType, Integer.valueOf(sCell[1]), Integer.valueOf(sCell[2]) - iMinus, Integer.valueOf(sCell[3]), Integer.valueOf(sCell[4]));
				} else if (iType == 42) {
					this.makeMusicView(bFlag, iType, Integer.valueOf(sCell[1]), Integer.valueOf(sCell[2]) - iMinus, Integer.valueOf(sCell[3]), Integer.valueOf(sCell[4]));
				}
			}
			
			// 배열변수에 입력하기
			this.makeArrayContents();

			// In edit mode, entries whose id is missing from the template have their data and view
			// set to null and pushed through setData; entries without a view have iID 0 and so are
			// always cleared.
			if (bFlag == true) {
				ContentObject pObject;
				boolean bFind;
				for (ContentObject item : this.pObjectArray) {
					pObject = item;
					if (pObject != null) {
						bFind = true;
						for (String reg : sListData) {
							sCell = reg.replace(" ", "").split(",");
							if (pObject.iID == Integer.valueOf(sCell[0])) {
								bFind = false;
								break;
							}
						}
						
						if (bFind) {
							pObject.sData = null;
							pObject.objView = null;
							this.setData(pObject); 
						}
					}
				}
			}
		}
	}

	/**
	 * Sets one box's data by content id and redraws it; the id must exist in pObjectArray, or
	 * searchContent returns null.
	 */
	public void makeDefaultValue(int iID, String sData) {
		ContentObject pObject = this.searchContent(iID);
		pObject.sData = sData;
		this.setData(pObject);
	}

	/**
	 * Returns sData even when no view exists, so the caller's stored value still updates, and null
	 * data is stored as null while the view keeps its text.
	 */
	public String setTextObject(String sData, TextView objValue) {
		if ((sData != null) && (objValue != null)) {
			objValue.setText(sData);
		}
		return sData;
	}
	
	/**
	 * Loads the image into the view and then applies the scale type chosen from the entry's align
	 * value.
	 */
	public String setImageObject(String sData, ImageView objValue, ScaleType iType) {
		if ((sData != null) && (objValue != null)) {
			_AppData.setImageBitmap(objValue, sData).setScaleType(iType);
		}
		return sData;
	}

	public String setMemoObject(String sData, ImageView objValue) {
		if ((sData != null) && (objValue != null)) {
			if (sData.equals("")) {
				_AppData.setImageBitmap(objValue, null);
			} else {
				objValue.setImageBitmap(BitmapFactory.decodeResource(_AppData.resource, R.drawable.accept_on));
			}
		}
		return sData;
	}
	
	/**
	 * Checks surfaceView, not objValue, before drawing the movie preview.
	 */
	public String setMovieObject(String sData, AdaptiveSurfaceView objValue) {
		if ((sData != null) && (this.surfaceView != null)) {
            _AppData.setMovieBitmap(objValue, sData);
		}
		return sData;
	}

    public String setMusicObject(String sData, ImageView objValue) {
        if ((sData != null) && (objValue != null)) {
            if (sData.equals("")) {
                _AppData.setImageBitmap(objValue, null);
            } else {
                objValue.setImageBitmap(BitmapFactory.decodeResource(_AppData.resource, R.drawable.volume_on));
            }
        }
        return sData;
    }
	
	/**
	 * Puts the object back at its iIndex so the list and the id-indexed arrays stay in step, then
	 * redraws through the id-based overload.
	 */
	public void setData(ContentObject objContent) {
		this.pObjectArray.set(objContent.iIndex, objContent);
		this.setData(objContent.iID, objContent.sData, objContent.iAlign);
	}
	
	/**
	 * Routes by id range to the matching array slot; align matters only for pictures, where 1
	 * gives FIT_XY and other values CENTER_CROP.
	 */
	public void setData(int iID, String sData, int iAlign) {
		if ((iID >= 1) && (iID <= 10)) {
			int iIndex = iID - 1;
			this.sTxtEdit[iIndex] = setTextObject(sData, this.txtEdit[iIndex]);
		} else if ((iID >= 11) && (iID <= 20)) {
			int iIndex = iID - 11;
			this.sTxtImage[iIndex] = setImageObject(sData, this.imgPicture[iIndex], (iAlign == 1 ? ScaleType.FIT_XY : ScaleType.CENTER_CROP));
		} else if ((iID >= 21) && (iID <= 30)) {
			int iIndex = iID - 21;
			this.sTxtMemo[iIndex] = setMemoObject(sData, this.imgMemo[iIndex]);
		} else if ((iID >= 31) && (iID <= 40)) {
			int iIndex = iID - 31;
			this.sTxtNote[iIndex] = setTextObject(sData, this.txtNote[iIndex]);
		} else if (iID == 41) {
			this.sTxtMovie = setMovieObject(sData, this.surfaceView);
		} else if (iID == 42) {
			this.sTxtSound = setMusicObject(sData, this.imgSound);
		}
	}

	/**
	 * Must be set before any layout, because makePosition scales by these values and zero would
	 * put every box at zero size.
	 */
	public void setViewSize(int iScreenWidth, int iScreenHeight) {
		this.iScreenWidth = iScreenWidth;
		this.iScreenHeight = iScreenHeight;
	}
	
	/**
	 * Replaces context with the application context, so later views and strings use it rather than
	 * the activity.
	 */
	public void setEnvironment(FragmentActivity mainActivity, ObvoRa_Data _AppData) {
		this.mainActivity = mainActivity;
		this._AppData = _AppData;
		this.context = this.mainActivity.getApplicationContext();
		this.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, 
				AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
	}
	
	public void setEnvironment(Context context, ObvoRa_Data _AppData) {
		this.context = context;
		this._AppData = _AppData;
		this.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, 
				AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
	}

	/**
	 * The first save fixes lCurrentTime, so later saves format the same fd_date, find the existing
	 * row and update it instead of inserting a new one.
	 */
	public void savePageData() {
		try {
			JSONObject jsonObject = new JSONObject();
			
			if (this.lCurrentTime == 0) {
				this.lCurrentTime = System.currentTimeMillis();
			}
			
			// Formatting to whole seconds and parsing back drops the milliseconds, so a time of
			// 12:00:00.750 names the capture after 12:00:00.000.
			String sDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lCurrentTime)));
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sTemp = String.valueOf((sdFormat.parse(sDate)).getTime()) + "_Screen.jpg";
            String sPath = _AppData.sMemoryPath;
            sPath += "/" + sTemp;
            // Server folders are grouped in blocks of 1024 user numbers; iDBIndex 1500 gives
            // (1500/1024+1)*1024 = 2048, so the path is .../2048/1500/name.
            String sURL = "/android/image/user/" + String.valueOf(((_AppData.iDBIndex / 1024) + 1) * 1024) + "/" + _AppData.iDBIndex + "/" + sTemp;

            // 화면 스크린 캡처
            int iColor = this.getDrawingCacheBackgroundColor();
            // The capture is taken on a white background, then caching is disabled and the earlier
            // cache colour restored.
            this.setDrawingCacheEnabled(true);
            this.setDrawingCacheBackgroundColor(Color.WHITE);
            this.buildDrawingCache(); 
            _AppData.saveImage(this.context, this.getDrawingCache(), sPath);
            this.setDrawingCacheEnabled(false);
            this.setDrawingCacheBackgroundColor(iColor);

            // The screenshot is uploaded to the server path built above.
            _AppData.fileUpload(ObvoRa_Data.sSystemURL + "/android/upload.php", sURL, sPath, false);
            this.setDrawingCacheEnabled(false);
            
			// 화면set구성
			ContentObject pContent;
			// Only entries with non-empty data are saved; each becomes a URL-encoded JSON of Align
			// and Data, stored under its content id as key.
			for (ContentObject item : this.pObjectArray) {
				if ((item != null) && (_AppData.isNull(item.sData).equals("") == false)) {
					pContent = item;
					// Image and movie media outside the system URL are uploaded with the time as
					// prefix, and their data is rewritten to the server URL, so a reload fetches
					// the server copy. The sound entry, typed Image, is included; memo entries are
					// not.
					if (pContent.sType.equals("Image") || pContent.sType.equals("Movie") || pContent.sType.equals("Music")) {
						if (pContent.sTitle.contains("Memo") == false) {
							if (pContent.sData.contains(ObvoRa_Data.sSystemURL) == false) {
								// 외부경로일 경우 -> 저장소로 카피
								sTemp = String.valueOf(this.lCurrentTime) + "_" + pContent.sData.substring(pContent.sData.lastIndexOf("/") + 1);
								sURL = "/android/image/user/" + String.valueOf(((_AppData.iDBIndex / 1024) + 1) * 1024) + "/" + _AppData.iDBIndex + "/" + sTemp;
								_AppData.fileUpload(ObvoRa_Data.sSystemURL + "/android/upload.php", sURL, pContent.sData, false);
								pContent.sData = ObvoRa_Data.sSystemURL + sURL;
							}
						}
					}
					JSONObject jsonAttribute = new JSONObject();
					jsonAttribute.put("Align", String.valueOf(pContent.iAlign));
					jsonAttribute.put("Data", pContent.sData);
					jsonObject.put(String.valueOf(pContent.iID), URLEncoder.encode(jsonAttribute.toString(), "utf-8"));
				}
			}
			// Maps the current security text back to fd_open: 1 for make_menu02 and 0 otherwise.
			int iSecurity = (_AppData.sSecurity.equals(this.context.getString(R.string.make_menu02)) ? 1 : 0);
			
			// Single quotes are doubled because the JSON is inlined into the SQL string below.
			String sData = jsonObject.toString().trim().replace("'", "''");  
			// The existing row is found by fd_date; a null result means insert, otherwise the
			// first row's fd_no is updated.
			JSONArray jsonArray = _AppData.ReadContentData(" Where fd_date = '" + sDate + "'");
			// The stored template number comes from _AppData.sTemplate, not from the iTemplate
			// already set on the page.
			this.setTemplate(Integer.valueOf(_AppData.sTemplate));

			if (jsonArray == null) {
				// 추가
				String sSQL = "Insert Into FS_Data "
		    			 + "(fd_userno, fd_deviceid, fd_open, fd_background, fd_tempno, fd_frame, fd_date, fd_data) Values ("
		    			 + String.valueOf(_AppData.iDBIndex) + ", "
		    			 + "'" + String.valueOf(_AppData.sDeviceID).replace("'", "''") + "', "
		    			 + String.valueOf(iSecurity) + ", "
		    			 + "'" + String.valueOf(this.sBackground).replace("'", "''") + "', "
		    			 + String.valueOf(this.iTemplate) + ", "
		    			 + String.valueOf(this.iViewFrame) + ", "
		    			 + "'" + sDate + "', "
		    			 + "'" + sData + "')";
				ObvoRa_Data.httpExecSQL(sSQL);
			} else {
				// 수정
				String sSQL = "Update FS_Data Set fd_open = " + String.valueOf(iSecurity) + ", "
						+ "fd_background = '" + String.valueOf(this.sBackground).replace("'", "''") + "', "
						+ "fd_tempno = " + String.valueOf(this.iTemplate) + ", "
						+ "fd_frame = " + String.valueOf(this.iViewFrame) + ", "
						+ "fd_data = '" + sData + "' "
		    			 + "Where fd_no = " + jsonArray.getJSONObject(0).getString("fd_no");
				ObvoRa_Data.httpExecSQL(sSQL);
			}
		} catch (ParseException | UnsupportedEncodingException | JSONException e) { }
	}

	/**
	 * Order matters: size and frame come before displayLayout, which places boxes in view mode;
	 * setContentBox then applies the frame border, and the saved data is drawn last. JSON or
	 * decoding errors return null.
	 */
	public static PageContents loadPageData(Context context, ObvoRa_Data _AppData, JSONObject jsonObject, int iViewWidth, int iViewHeight) {
		PageContents pageContents = null;
		try {
			// 컨텐츠 데이터 품기
			int iTemplate = jsonObject.getInt("fd_tempno");
			pageContents = new PageContents(context);
			pageContents.setEnvironment(context, _AppData);
			pageContents.setViewSize(iViewWidth, iViewHeight);
			pageContents.setViewFrame(jsonObject.getInt("fd_frame"));
			pageContents.setOpenFlag(jsonObject.getInt("fd_open"));
			pageContents.setTemplate(iTemplate);
			// Uses the first template row's ft_data as the layout string, with no y offset.
			pageContents.displayLayout(_AppData.readTemplateList(iTemplate).getJSONObject(0).getString("ft_data"), 0, false);
			pageContents.sBackground = jsonObject.getString("fd_background");
			pageContents.setBackgroundImage();
			pageContents.setContentBox();
			
			// fd_data maps content ids to URL-encoded JSON holding Align and Data, as written by
			// savePageData.
			JSONObject jsonData = new JSONObject(jsonObject.getString("fd_data"));
            int iLength = jsonData.length();
            JSONObject jsonAttribute;
			ContentObject pObject;
            for (int i=0;i<iLength;i++) {
                // Each key is decoded and parsed, then used as the content id to look up; ids with
                // no entry are skipped.
                jsonAttribute = new JSONObject(URLDecoder.decode(jsonData.getString(jsonData.names().getString(i)), "utf-8"));
            	pObject = pageContents.searchContent(jsonData.names().getInt(i));
            	if (pObject != null) {
            		pObject.iAlign = jsonAttribute.getInt("Align");
            		pObject.sData = jsonAttribute.getString("Data");
					
					// 그려넣기
					pageContents.setData(pObject);
				}
            }
        } catch (UnsupportedEncodingException | JSONException e) {
			pageContents = null;
        }
		return pageContents;
	}

	/**
	 * Deletes the row by its fd_no; a missing or invalid fd_no ends the call without deleting.
	 */
	public static void deletePageData(Context context, ObvoRa_Data _AppData, JSONObject jsonObject) {
		// 독서노트 컨텐츠 삭제
		try {
			ObvoRa_Data.httpExecSQL("Delete From FS_Data Where fd_no = " + String.valueOf(jsonObject.getInt("fd_no")));
		} catch (JSONException e) { }

	}
}
