/*
 * Fragment that shows the story's text fields and writes edited text back into the page contents
 * held by the application object. onCreateView caches the host activity, the application data and
 * the focus target, and allocates seven field slots. onActivityCreated then fills each slot from
 * pContents.sTxtEdit and hides fields whose entry is null. saveData, also run by onBackPressed,
 * copies each shown field into its content object, so it needs makeScreen to have filled the slots
 * first.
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

//동화작성 화면 (글과 글제목 Text입력 화면)
public class Make_BasePage extends Fragment{
	private ObvoRa_Data _AppData;
	private FragmentActivity mainActivity;
	private View	rootView; 
	/**
	 * Slot order differs from sTxtEdit order: slots 0 to 5 take entries 0 and 2 to 6, and slot 6
	 * takes sTxtEdit[1].
	 */
	private EditText[] edText;
	/**
	 * Content ID of the field to focus, one more than its sTxtEdit index, so 2 focuses slot 6.
	 */
	private int iObjectID;

	/**
	 * A null sData hides the field, its label and any separator line. The field is returned either
	 * way, so every slot is set.
	 */
	private EditText setContentStatus( final int iEditID, final int iViewID, final int iLineID, String sData ){
		 EditText edText = (EditText) rootView.findViewById( iEditID );
		 if( sData != null ){
		 	edText.setText( sData );
		 }else{
			 edText.setVisibility( View.GONE );
			 TextView txtView = (TextView) rootView.findViewById( iViewID );
			 txtView.setVisibility( View.GONE );
			 // Zero means the field has no separator, as for the seventh field.
			 if( iLineID != 0 ){
				 View view = rootView.findViewById( iLineID );
				 view.setVisibility( View.GONE);
			 }
		 }
		 return edText;
	 }

	private void makeScreen(){
		if( mainActivity != null ){
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Touches views, so it runs on the UI thread. Each field uses content ID =
					// sTxtEdit index + 1, and iObjectID picks the one that takes focus.
					edText[0] = setContentStatus( R.id.edText1, R.id.txtView1, R.id.line1, _AppData.pContents.sTxtEdit[0]);
					if( iObjectID == 1 )
						edText[0].requestFocus();
			
					edText[1] = setContentStatus( R.id.edText2, R.id.txtView2, R.id.line2, _AppData.pContents.sTxtEdit[2]);
					if( iObjectID == 3 )
						edText[1].requestFocus();

					edText[2] = setContentStatus( R.id.edText3, R.id.txtView3, R.id.line3, _AppData.pContents.sTxtEdit[3]);
					if( iObjectID == 4 )
						edText[2].requestFocus();

					edText[3] = setContentStatus( R.id.edText4, R.id.txtView4, R.id.line4, _AppData.pContents.sTxtEdit[4]);
					if( iObjectID == 5 )
						edText[3].requestFocus();

					edText[4] = setContentStatus( R.id.edText5, R.id.txtView5, R.id.line5, _AppData.pContents.sTxtEdit[5]);
					if( iObjectID == 6 )
						edText[4].requestFocus();

					edText[5] = setContentStatus( R.id.edText6, R.id.txtView6, R.id.line6, _AppData.pContents.sTxtEdit[6]);
					if( iObjectID == 7 )
						edText[5].requestFocus();

					edText[6] = setContentStatus( R.id.edText7, R.id.txtView7, 0, _AppData.pContents.sTxtEdit[1]);
					if( iObjectID == 2 )
						edText[6].requestFocus();

				}
			});
		}
	}

	/**
	 * Looks up the content object by ID and stores the text through pContents.setData. An unknown
	 * ID is ignored.
	 */
	public void setTextData( int iID, String sData ){
		PageContents.ContentObject  contentObject = _AppData.pContents.searchContent( iID );
		if( contentObject != null ){
			contentObject.sData = sData;
			_AppData.pContents.setData( contentObject );
		}
	}

    public void setScreenData(){
        if( mainActivity != null ){
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Saves only fields whose entry is non-null, the same test makeScreen used to
                    // show them. For example, slot 1 saves to content ID 3.
                    if( _AppData.pContents.sTxtEdit[0] != null ){
                        setTextData( 1, edText[0].getText().toString() );
                    }

                    if( _AppData.pContents.sTxtEdit[2] != null ){
                        setTextData( 3, edText[1].getText().toString() );
                      }

                    if( _AppData.pContents.sTxtEdit[3] != null ){
                        setTextData( 4, edText[2].getText().toString() );
                    }

                    if( _AppData.pContents.sTxtEdit[4] != null ){
                        setTextData( 5, edText[3].getText().toString() );
                    }

                    if( _AppData.pContents.sTxtEdit[5] != null ){
                        setTextData( 6, edText[4].getText().toString() );
                    }

                    if( _AppData.pContents.sTxtEdit[6] != null ){
                        setTextData( 7, edText[5].getText().toString() );
                    }

                    if( _AppData.pContents.sTxtEdit[1] != null ){
                        setTextData( 2, edText[6].getText().toString() );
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
		 rootView = inflater.inflate(R.layout.make_basepage, container, false);
		 mainActivity = getActivity();
		 mainActivity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
		 _AppData = (ObvoRa_Data) mainActivity.getApplication();
		 
		 // The host must be a MakePage_Input or this cast throws.
		 iObjectID = ((MakePage_Input)mainActivity).iObjectID;
		 edText 	= new EditText[7];
         return rootView;
     }

	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has set rootView and the slot array, which makeScreen needs.
		makeScreen();
	}

	public void onBackPressed(){
		saveData();
	}

	@Override
	public void onDestroyView(){
        super.onDestroyView();
    }
 }
