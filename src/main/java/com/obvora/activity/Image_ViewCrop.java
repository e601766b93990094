/*
 * Lets the user crop the image file named in the launching intent to a fixed aspect ratio, then
 * stores the crop as a new file on a content object in the application's shared page data.
 * onCreate reads the content ID, the file path, and the target width and height from the intent,
 * then loads the decoded bitmap into the crop view. The OK button saves the cropped bitmap and
 * records its path on the matching content object. Cancel, OK and the up button all end in
 * onBackPressed.
 */
package com.obvora.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.edmodo.cropper.CropImageView;
import com.obvora.R;
import com.obvora.common.ObvoRa_Data;
import com.obvora.common.PageContents;

public class Image_ViewCrop extends SherlockFragmentActivity implements View.OnClickListener
{
	/**
	 * Application object shared across activities; here it supplies pContents, sMemoryPath and
	 * saveImage.
	 */
	private ObvoRa_Data _AppData;
	
	/**
	 * ID of the content object that receives the crop; it is 0 when the intent has no "ID" extra.
	 */
	private int iID;
	private String sPathFile;
	
	private CropImageView cropImgView;
	
	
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
		
		setContentView(R.layout.image_viewer);
		
		_AppData = (ObvoRa_Data) getApplication();
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.system_popup));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		ImageButton imgButton = (ImageButton) findViewById(R.id.btnCancel);
		imgButton.setOnClickListener(this);
		ImageButton imgButtonOk = (ImageButton) findViewById(R.id.btnOk);
		imgButtonOk.setOnClickListener(this);
		
		cropImgView = (CropImageView) findViewById(R.id.imgView);
		
		Intent intent = getIntent();
		if(intent != null)
		{
			iID = intent.getIntExtra("ID", 0);
			sPathFile = intent.getStringExtra("File");
			
			cropImgView.setFixedAspectRatio(true);
			// Width and height only fix the ratio, not the output size; the defaults of 640 and
			// 360 give a 16:9 frame.
			cropImgView.setAspectRatio(intent.getIntExtra("Width", 640), intent.getIntExtra("Height", 360));
			cropImgView.setGuidelines(1);	// GONE, ON_TOUCH, ON 값이 있다.
			cropImgView.setImageBitmap(BitmapFactory.decodeFile(sPathFile));
		}
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnOk:
				
				// If no object has this ID, nothing is saved and the activity simply closes.
				PageContents.ContentObject cObject = _AppData.pContents.searchContent(iID);
				if(cObject != null)
				{
					// The millisecond timestamp gives each save its own name, such as
					// tmp_<millis>.jpg under the memory path.
					cObject.sData = _AppData.sMemoryPath + "/tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					_AppData.saveImage(this, cropImgView.getCroppedImage(), cObject.sData);
					// sData is set before setData, so pContents receives the new file path.
					_AppData.pContents.setData(cObject);
				}
				
				break;
		}
		
		// Runs after every button, so Cancel closes the activity without saving anything.
		onBackPressed();
	}
}
