/*
 * Fragment that shows up to five story images, content IDs 11 to 15, taken from
 * pContents.sTxtImage. Tapping an image opens the gallery picker, and each image's fit-or-crop
 * alignment is kept in its content object. onCreateView caches the host, registers a broadcast
 * receiver and may open the gallery at once. onActivityCreated then builds the screen, and a
 * "Refresh Screen" broadcast rebuilds it. onClick sends radio taps to setAlignImage and image taps
 * to choiceGallery, and saveData copies each non-null image path back into its content object.
 */
package com.obvora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.obvora.activity.Custom_Gallery;
import com.obvora.activity.MakePage_Input;
import com.obvora.common.ObvoRa_Data;
import com.obvora.common.PageContents;

//동화작성 화면 (이미지 화면 처리)
public class Make_ImagePage extends Fragment implements View.OnClickListener{
	private ObvoRa_Data _AppData;
	private FragmentActivity mainActivity;
	private View	rootView;  
	/**
	 * Views for slots 0 to 4, filled by makeScreen and used by onClick when an alignment radio is
	 * tapped.
	 */
	private ImageView[] 	imgPicture;

    // "Refresh Screen" 메시지를 broadcast Receiver로 받으면 화면을 Refresh 시킴
    private BroadcastReceiver imagePageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if( intent != null ){
                String sMsgType = intent.getStringExtra( "MsgType" );
                sMsgType = _AppData.isNull(sMsgType);
                if( sMsgType.equals( "Refresh Screen" )){
                    makeScreen();
                }
            }
        }
    };

    /**
     * Both radios of one slot send taps to onClick. The one matching the stored iAlign is checked
     * (1 fit, 2 crop, any other value neither). Both are then hidden, so the checked state is set
     * but not shown.
     */
    public void setResource( int iID, int iGroupID, int iFitRadioID, int iCropRadioID ){
		RadioButton radioButton1 = (RadioButton)rootView.findViewById(iFitRadioID);
		radioButton1.setOnClickListener(this);
		
		RadioButton radioButton2 = (RadioButton)rootView.findViewById(iCropRadioID);
		radioButton2.setOnClickListener(this);
		
		PageContents.ContentObject  contentObject = _AppData.pContents.searchContent( iID );
		if( contentObject != null ){
			if( contentObject.iAlign == 1 ){
				radioButton1.setChecked( true );	
			}else
			if( contentObject.iAlign == 2 ){
				radioButton2.setChecked( true );		
			}
		}

		radioButton1.setVisibility( View.GONE );
		radioButton2.setVisibility( View.GONE );
	}
	
	/**
	 * A non-null sData makes the image visible and tappable. The image is loaded through
	 * setImageBitmap, or the noimage drawable is used when the value is empty. A null sData hides
	 * the slot's layout and separator. The found ImageView is returned either way.
	 */
	private ImageView setContentStatus( int iID, final int iImageID, final int iViewID, final int iLayoutID, final int iLineID, String sData ){
		ImageView imgView = (ImageView) rootView.findViewById( iImageID );
		
			 if( sData != null  ){
				 if( !_AppData.isNull( sData ).equals( "" )){
				 	imgView = _AppData.setImageBitmap( imgView , sData );
				 }else{
					 imgView.setImageResource( R.drawable.noimage );
				 } 
				imgView.setVisibility( View.VISIBLE );
				imgView.setOnClickListener( this );
				
				// Only iAlign 1 gives FIT_XY. A value of 2, or any other value, gives CENTER_CROP,
				// so an unset alignment shows cropped.
				PageContents.ContentObject  contentObject = _AppData.pContents.searchContent( iID );
				if( contentObject != null ){
					if( contentObject.iAlign == 1 ){
						imgView.setScaleType( ImageView.ScaleType.FIT_XY );
					}
					else{
						imgView.setScaleType( ImageView.ScaleType.CENTER_CROP );					
					}						
				}
			 }else{
				 LinearLayout linearLayout = (LinearLayout) rootView.findViewById( iLayoutID );
				 linearLayout.setVisibility( View.GONE );

                 // Zero means no separator, as for the fifth slot.
                 if( iLineID != 0 ){
					 View view = rootView.findViewById( iLineID );
					 view.setVisibility(View.GONE);
				 }
			 }
		return imgView;
	}
	
	private void makeScreen(){
		if( mainActivity != null ){

			mainActivity.runOnUiThread( new Runnable() {
				public void run() {
					// Radios are wired before the images are loaded, on the UI thread since both
					// touch views. Content ID = sTxtImage index + 11.
					setResource( 11, R.id.radioGroup1, R.id.radio11, R.id.radio12 );
					setResource( 12, R.id.radioGroup2, R.id.radio21, R.id.radio22 );
					setResource( 13, R.id.radioGroup3, R.id.radio31, R.id.radio32 );
					setResource( 14, R.id.radioGroup4, R.id.radio41, R.id.radio42 );
					setResource( 15, R.id.radioGroup5, R.id.radio51, R.id.radio52 );
					
					imgPicture[0]	= setContentStatus( 11, R.id.imgVIew1, R.id.txtView1, R.id.layout1, R.id.line1, _AppData.pContents.sTxtImage[0]);
					imgPicture[1]	= setContentStatus( 12, R.id.imgVIew2, R.id.txtView2, R.id.layout2, R.id.line2, _AppData.pContents.sTxtImage[1]);
					imgPicture[2]	= setContentStatus( 13, R.id.imgVIew3, R.id.txtView3, R.id.layout3, R.id.line3, _AppData.pContents.sTxtImage[2]);
					imgPicture[3]	= setContentStatus( 14, R.id.imgVIew4, R.id.txtView4, R.id.layout4, R.id.line4, _AppData.pContents.sTxtImage[3]);
					imgPicture[4]	= setContentStatus( 15, R.id.imgVIew5, R.id.txtView5, R.id.layout5, 0, _AppData.pContents.sTxtImage[4]);
                }
			});
		}
	}

	/**
	 * Stores a path into the content object found by ID. An unknown ID is ignored.
	 */
	public void setImageData( int iID, String sData ){
		PageContents.ContentObject  contentObject = _AppData.pContents.searchContent( iID );
		if( contentObject != null ){
			contentObject.sData = sData;
			_AppData.pContents.setData( contentObject );
		}
	}
	
	/**
	 * A tapped radio equal to the fit radio sets iAlign 1, and any other sets 2. For example,
	 * tapping radio22 for ID 12 gives 2 and CENTER_CROP. The path is stored along with the new
	 * alignment, and the view's scale type changes at once without rebuilding the screen.
	 */
	public void setAlignImage( int iGetID, int iID, int iFitRadioID, ImageView imgView, String sData ){

		PageContents.ContentObject  contentObject = _AppData.pContents.searchContent( iID );
		if( contentObject != null ){
			if( iGetID == iFitRadioID	){
				contentObject.iAlign = 1;
			}else{
				contentObject.iAlign = 2;
			}
			contentObject.sData = sData;
			_AppData.pContents.setData( contentObject );
			
			if( contentObject.iAlign == 1 ){
				imgView.setScaleType( ImageView.ScaleType.FIT_XY );
			}
			else{
				imgView.setScaleType( ImageView.ScaleType.CENTER_CROP );					
			}
		}
	}

    /**
     * Opens Custom_Gallery with the extra Type set to 0.
     */
    public void choiceGallery(){
        Intent intent = new Intent(mainActivity, Custom_Gallery.class);
        if( intent != null ){
            intent.putExtra( "Type", 0 );
            startActivity(intent);
        }
    }

    public void setScreenData(){
         if( mainActivity != null ){
             mainActivity.runOnUiThread(new Runnable() {
                 public void run() {
                     // Copies only slots whose path is non-null, the ones makeScreen showed, into
                     // content IDs 11 to 15. Values come from sTxtImage, not from the views.
                     if( _AppData.pContents.sTxtImage[0] != null ){
                         setImageData( 11, _AppData.pContents.sTxtImage[0] );
                     }

                     if( _AppData.pContents.sTxtImage[1] != null ){
                         setImageData( 12, _AppData.pContents.sTxtImage[1] );
                     }

                     if( _AppData.pContents.sTxtImage[2] != null ){
                         setImageData( 13, _AppData.pContents.sTxtImage[2] );
                     }

                     if( _AppData.pContents.sTxtImage[3] != null ){
                         setImageData( 14, _AppData.pContents.sTxtImage[3] );
                     }

                     if( _AppData.pContents.sTxtImage[4] != null ){
                         setImageData( 15, _AppData.pContents.sTxtImage[4] );
                     }

                 }
             });
         }

    }
	
	public void saveData(){
		setScreenData();
	}

	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		 rootView = inflater.inflate(R.layout.make_imagepage, container, false);
		 mainActivity = getActivity();
		 mainActivity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
		 _AppData 	= (ObvoRa_Data)mainActivity.getApplication();
		 // Paired with unregisterReceiver in onDestroyView. If this registration were skipped,
		 // that unregister call would throw IllegalArgumentException.
		 mainActivity.registerReceiver( imagePageReceiver, new IntentFilter("ImagePage.Receiver"));
		 imgPicture 	= new ImageView[5];

        // 시작 페이지가 1이고 등록된 이미지가 없으면 갤러리 화면 열기
        int iStartPage = ((MakePage_Input)mainActivity).iStartPage;
        if( iStartPage == 1 ) {
            String sImage1 = _AppData.isNull(_AppData.pContents.sTxtImage[0]);
            String sImage2 = _AppData.isNull(_AppData.pContents.sTxtImage[1]);
            String sImage3 = _AppData.isNull(_AppData.pContents.sTxtImage[2]);
            String sImage4 = _AppData.isNull(_AppData.pContents.sTxtImage[3]);
            String sImage5 = _AppData.isNull(_AppData.pContents.sTxtImage[4]);
            if (sImage1.equals("") && sImage2.equals("") && sImage3.equals("") && sImage4.equals("") && sImage5.equals("")) {
                choiceGallery();
            }
        }
         return rootView;
    }

	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has set rootView and allocated imgPicture, which makeScreen
		// needs.
		makeScreen();
	}

	public void onBackPressed(){
		saveData();
	}
	
	@Override
	public void onDestroyView(){
        super.onDestroyView();
        // Stops the receiver so a later broadcast cannot rebuild a destroyed view.
        mainActivity.unregisterReceiver( imagePageReceiver );
    }
	
	@Override
	public void onClick(View v) {
		// Each radio pair maps to its slot and content ID, and the fit radio ID is passed so
		// setAlignImage can tell fit from crop. Any image tap opens the gallery.
		int iGetId = v.getId();
		         switch (iGetId) {
		         	case R.id.radio11: case R.id.radio12:  
		         		setAlignImage( iGetId, 11, R.id.radio11,imgPicture[0], _AppData.pContents.sTxtImage[0]	);
		         		break;
		         	case R.id.radio21: case R.id.radio22: 
		         		setAlignImage( iGetId, 12, R.id.radio21,imgPicture[1], _AppData.pContents.sTxtImage[1]	);
		         		break;
		         	case R.id.radio31: case R.id.radio32:  
		         		setAlignImage( iGetId, 13, R.id.radio31,imgPicture[2], _AppData.pContents.sTxtImage[2]	);
		         		break;
		         	case R.id.radio41: case R.id.radio42:  
		         		setAlignImage( iGetId, 14, R.id.radio41,imgPicture[3], _AppData.pContents.sTxtImage[3]	);
		         		break;
		         	case R.id.radio51: case R.id.radio52:  
		         		setAlignImage( iGetId, 15, R.id.radio51,imgPicture[4], _AppData.pContents.sTxtImage[4]	);
		         		break;
		         	case R.id.imgVIew1: case R.id.imgVIew2: case R.id.imgVIew3: case R.id.imgVIew4:  case R.id.imgVIew5:
                        choiceGallery();
		         		break;
		         } 
	}
}
