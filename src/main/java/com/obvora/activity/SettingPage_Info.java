/*
 * Profile editor for the user: the name and greeting are edited through _AppData.inputData, and
 * the picture through a dialog offering camera, gallery or removal. The camera writes to a
 * temporary file, and a gallery choice is copied into one. Either way, a crop activity then writes
 * back into that same file, named by mImageCaptureUri, which carries it across the separate
 * onActivityResult calls. The cropped file is shown, uploaded to a path derived from the user's
 * index, and the picture flag set on the server. Leaving by back or Home saves the name and status
 * with SQL, clears the image caches and broadcasts refresh messages to the settings and story
 * pages.
 */
package com.obvora.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;

import java.io.File;

public class SettingPage_Info extends SherlockFragmentActivity implements View.OnClickListener {
	private ObvoRa_Data _AppData;
	private TextView txtName, txtPhone, txtStatus;
	private ImageView imgPicture;
	
	/** Image Set */	
	private static final int PICK_FROM_CAMERA = 10;
	private static final int PICK_FROM_ALBUM = 20;
	private static final int CROP_FROM_CAMERA = 30;
	
	/**
	 * The temporary image file shared by the camera or gallery result, the crop request and the
	 * crop result.
	 */
	private Uri mImageCaptureUri;
	private File getImageFile(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    if (uri == null) {
	        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    }
	    // Sorted newest first, so with no uri this yields the most recently modified image in
	    // shared storage.
	    Cursor mCursor = this.getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
	    // An empty or failed query gives null instead of a file.
	    if(mCursor == null || mCursor.getCount() < 1) {
	        if (mCursor != null) mCursor.close();
	        return null;
	    }
	    int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    mCursor.moveToFirst();
	    // Only the first row is read: the file path of the chosen image, or of the newest one.
	    String path = mCursor.getString(column_index);

	    if (mCursor!=null ) {
	        mCursor.close();
	        mCursor = null;
	    }
	    
	    return new File(path);
	}
	
	private Uri createSaveCropFile(){
        // The name differs for each millisecond, for example tmp_ followed by the current millis
        // and .jpg, in the external storage root.
        String sFileName = "tmp_" + System.currentTimeMillis() + ".jpg";
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), sFileName));
	}
	
	/** Escape single quotes for SQL string literals */
	private static String escapeSql(String value) {
		// Doubling single quotes keeps a value inside its SQL string literal, so it's becomes
		// it''s; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/** Image Process */
	private void imageProcess() {
		DialogInterface.OnClickListener cameraListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				/** Go Camera */
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent != null) {
                    // The camera saves its full-size picture into this new temporary file, which
                    // the crop step then reads.
                    mImageCaptureUri = createSaveCropFile();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    startActivityForResult(intent, PICK_FROM_CAMERA);
                }				
			}		
		};		
		 
		DialogInterface.OnClickListener galleryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				/** Go Gallery */
                Intent intent = new Intent(Intent.ACTION_PICK);
                if (intent != null) {
                    intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                    startActivityForResult(intent, PICK_FROM_ALBUM);				
                }
			}			
		};
		
		DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				/** Remove Picture */
				imgPicture.setImageResource(R.drawable.noimage);
				// Shows the placeholder at once and clears the stored picture flag for this phone
				// number.
				ObvoRa_Data.httpExecSQL("Update FS_User Set fb_picture='' where fb_phone='" + escapeSql(_AppData.sPhoneNumber) + "'");
			}			
		};

		// Button roles: positive removes the picture, neutral opens the gallery, negative opens
		// the camera.
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.image_proc0))
			.setPositiveButton(getString(R.string.image_proc3), removeListener)
			.setNeutralButton(getString(R.string.image_proc2), galleryListener)
			.setNegativeButton(getString(R.string.image_proc1), cameraListener)
			.show();		
	}
	
	private void saveUserData() {
		// Name and status are written by row index first, so that readUserList(true) picks up the
		// new values.
		ObvoRa_Data.httpExecSQL("Update FS_User Set fb_name = '" + escapeSql(_AppData.sPhoneName) + "', fb_status = '" + escapeSql(_AppData.sPhoneStatus) + "' Where fb_no = " + _AppData.iDBIndex);
		_AppData.readUserList(true);
		
		/** Image Clear */
		_AppData.imgLoader.clearDiskCache();
		_AppData.imgLoader.clearMemoryCache();
		
		// SettingPage reloads its picture on this message; the story page gets the same message.
		_AppData.sendBroadcast("SettingPage.Receiver", "MsgType", "Refresh Screen");
		/* Story Page Refresh */
		_AppData.sendBroadcast("StoryPage.Receiver", "MsgType", "Refresh Screen");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Switches on the request code, so each result goes back to the action that started it.
		switch (requestCode) {
		case 1:	/* Input User Name */
			_AppData.sPhoneName = data.getStringExtra("Data");
			txtName.setText(_AppData.sPhoneName);
			break;
		case 2:	/* Input User Status */
			_AppData.sPhoneStatus = data.getStringExtra("Data");
			txtStatus.setText(_AppData.sPhoneStatus);
			break;
		case PICK_FROM_ALBUM: {
			/** Get Select Image */
			if (data != null) {
				// The picked image is copied into a new temporary file so the crop step writes to
				// that copy, not to the gallery original.
				mImageCaptureUri = data.getData();
				File original_file = getImageFile(mImageCaptureUri);
				mImageCaptureUri = createSaveCropFile();
				File copy_file = new File(mImageCaptureUri.getPath());
				_AppData.copyFile(original_file, copy_file);
			} else break;
		}
		// When data is present, PICK_FROM_ALBUM has no break and falls into this case, so both
		// sources share the crop request.
		case PICK_FROM_CAMERA: {
			/** Go Crop Image, unless the camera or the album was cancelled */
			if (resultCode != RESULT_OK) break;
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(mImageCaptureUri, "image/*");
			// The crop output goes to the same temporary file, which CROP_FROM_CAMERA then
			// decodes.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("scale", true);						
			intent.putExtra("return-data", true);
			startActivityForResult(intent, CROP_FROM_CAMERA);
			break;
		}
		case CROP_FROM_CAMERA: {
			/** Process Camera Image */
			/** Picture Save Process */
			if (resultCode == RESULT_OK && mImageCaptureUri != null) {
				String full_path = mImageCaptureUri.getPath();	
				// A file that fails to decode gives null, leaving the picture, server path and
				// flag as they were.
				Bitmap photo = BitmapFactory.decodeFile(full_path);
				// The server path groups users in buckets of 1024 by index. Index 1500 gives
				// 1500/1024 = 1 and (1+1)*1024 = 2048, so the picture goes under
				// /android/image/user/2048/1500/; index 0 gives 1024.
				if (photo != null) {
					/** Set Image */
					imgPicture.setImageBitmap(photo);
					
					/** Server Picture Path */
					_AppData.sPhonePicture = "/android/image/user/" + String.valueOf(((_AppData.iDBIndex / 1024) + 1) * 1024) + "/" + _AppData.iDBIndex + "/" + _AppData.sPhoneNumber + ".jpg";				
					/** Upload Image File */
					_AppData.fileUpload(ObvoRa_Data.sSystemURL + "/android/upload.php", _AppData.sPhonePicture, mImageCaptureUri.getPath(), true);
					/** Update Picture Status */
					ObvoRa_Data.httpExecSQL("Update FS_User Set fb_picture='Yes' where fb_phone='" + escapeSql(_AppData.sPhoneNumber) + "'");
				}				
			}
			break;
		}
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Routed through onBackPressed so Home also saves.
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

		/** Hide Soft Keyboard */
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
		setContentView(R.layout.settingpage_info);		
		
		/** Data Definition */
		_AppData = (ObvoRa_Data)getApplication();
		
		/** ActionBar Set */
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.user_info));
		actionBar.setDisplayHomeAsUpEnabled(true);		
		
		/** TextView Set */
		txtName = (TextView)findViewById(R.id.txtName);
		txtPhone = (TextView)findViewById(R.id.txtPhone);
		// An empty name or greeting is replaced on screen by a prompt string; the stored values
		// stay empty.
		txtStatus = (TextView)findViewById(R.id.txtStatus);		
		/** User Name */
		if (_AppData.isNull(_AppData.sPhoneName).equals("")) 
			txtName.setText(getString(R.string.system_input_name));
		else txtName.setText(_AppData.sPhoneName);
		/** Phone Number */
		txtPhone.setText(_AppData.sPhoneNumber);
		/** User Greeting */
		if (_AppData.isNull(_AppData.sPhoneStatus).equals("")) 
			txtStatus.setText(getString(R.string.system_input_status));
		else txtStatus.setText(_AppData.sPhoneStatus);		
		/** TextView Event */
		txtName.setOnClickListener(this);
		// Taps open the input screens; see onClick.
		txtStatus.setOnClickListener(this);
		
		/** ImageView Set */
		imgPicture = (ImageView)findViewById(R.id.imgPicture);
		imgPicture.setOnClickListener(this);
		/** Display User Picture */
		_AppData.imgLoader.displayImage(ObvoRa_Data.sSystemURL + _AppData.sPhonePicture, imgPicture);
	}
	
	@Override
	public void onBackPressed() {		
		/** Save User Data */
		saveUserData();			
		// Saving runs first so the data is written and the broadcasts sent before the activity
		// finishes.
		super.onBackPressed();
	}	

	@Override
	public void onClick(View view) {	
		int getID = view.getId();
		
		if (getID == R.id.txtName) {
			// Request code 1 here and 2 below match the cases in onActivityResult that read the
			// "Data" result back into the fields.
			_AppData.inputData(this, 1,	getString(R.string.system_input_name), _AppData.sPhoneName,	"http://www.app-help.example/bbs/board.php?bo_table=AppHelp&wr_id=1");			
		} else if (getID == R.id.txtStatus) {
			_AppData.inputData(this, 2,	getString(R.string.system_input_status), _AppData.sPhoneStatus, "http://www.app-help.example/bbs/board.php?bo_table=AppHelp&wr_id=2");			
		} else if (getID == R.id.imgPicture) {
			imageProcess();
		}
	}		
}
