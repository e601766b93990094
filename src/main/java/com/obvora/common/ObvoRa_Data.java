/*
 * Holds app-wide state in one Application subclass: settings mirrored to SharedPreferences, screen
 * metrics, the device's identity and server user row, and cached JSON results from a web server.
 * onCreate opens the preferences, records display metrics and the locale country, loads localized
 * group names, and then calls readEnvironment, which loads every setting and looks the user up on
 * the server; writeEnvironment saves the fields back. Server helpers post form fields from a
 * worker thread and block the caller on a CountDownLatch for up to CONNECTION_TIMEOUT
 * milliseconds. Images shown through setImageBitmap need initImageLoader to have finished first.
 */
package com.obvora.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.obvora.R;
import com.obvora.activity.ObvoRa_Input;
import com.obvora.activity.ObvoRa_Web;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.skd.androidrecording.video.AdaptiveSurfaceView;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance lives for the whole process, so its public fields act as shared state for every
 * screen that uses it, and most getter and setter pairs below copy one field to and from one
 * preference key.
 */
public class ObvoRa_Data extends Application {
	// Resource & SharedPreferences
	public SharedPreferences oPrefs;
	/**
	 * One editor serves every setter; each setter calls commit, which writes to disk synchronously
	 * before returning.
	 */
	public SharedPreferences.Editor oPrefsEdit;
	public Resources resource;

    /**
     * Used by convertPhoneNumber; sCountryCode is the default region for numbers written without a
     * leading plus sign and comes from the locale in onCreate.
     */
    public PhoneNumberUtil phoneNumberUtil;
    public String sCountryCode;

	/**
	 * Stays null until the thread in initImageLoader has run; setImageBitmap uses it without a
	 * null check, while stopImageLoader checks for null first.
	 */
	public ImageLoader imgLoader;

    public PageContents pContents;
    public ArrayList<PageContents.ContentObject> pContentsData;

    /**
     * Milliseconds, so 10 seconds: both the HTTP client timeout and the longest time any blocking
     * helper waits on its latch.
     */
    public static int CONNECTION_TIMEOUT = 10*1000;
    public static int PAPER_WIDTH = 210;
    public static int PAPER_HEIGHT = 297;

	// Default Data & SystemURL
    public static String sSystemURL = System.getProperty("obvora.server", "http://story-server.example");
    /**
     * Sent as the Database field by httpQuerySQL and httpExecSQL; httpQuerySQLDB takes the
     * database name from its caller.
     */
    public static String sDBName = "New";
	/**
	 * sGroupList and sPhoneList come from string resources in onCreate and are the defaults for
	 * the two group arrays while nothing is stored.
	 */
	public String sGroupList[], sPhoneList[], sDeviceID, sPhoneNumber, sPhoneName, sPhoneStatus, sPhonePicture, sPhoneGroup, sStoryGroup, 
				  sThemeGroup, sSecurity,
				  sSubTemplate, sRootTemplate, sMemoryPath, sTemplateName, sTemplate,
	              sBackgroundFolder;
    /**
     * iDBIndex is fb_no of this device's FS_User row, where 0 means not yet known;
     * getPhonePicture, writeUserData and the list queries put it into paths and SQL. iDensityDpi
     * drives the dp conversions.
     */
    public int iDBIndex, iDensityDpi, iScreenWidth, iScreenHeight, iStartPage, iThemePage, iThemeColumn, iThemeTotal, iFriendSort,
               iInputType, iOutLine, iAutoPlay, iViewWidth, iViewHeight, iMakeWidth, iMakeHeight;

    /**
     * sRootFileList is rebuilt by getFileDirectory at depth 0 and holds the top-level storage
     * folders that contain an image somewhere below them.
     */
    public ArrayList<String> sRootFileList, sStoryGroupArray, sPhoneGroupArray;

    /**
     * Loaded by getRootFolder; the scan thread in readEnvironment chooses a folder only when this
     * is still empty.
     */
    public String sRootPath;

    // JSONArray
    public JSONArray jUserList, jUserData, jAllUserList, jTemplateList, jBackgroundList, jPhoneNumberList, jPhoneNameList;
    public ArrayList<String> nameList, phoneList;

    // Read Device ID
    public String getDeviceID() {
        // Each getter of this kind rereads the preference on every call and caches it in the
        // field, while setters only write the preference and leave the field unchanged, so the
        // field shows a new value only after the next get.
        sDeviceID = oPrefs.getString("DeviceID", "");
        return sDeviceID;
    }
    public void setDeviceID(String sValue) {
        // commit is synchronous, so the value is on disk when this returns; writeEnvironment calls
        // it with the current sDeviceID.
        oPrefsEdit.putString("DeviceID", sValue).commit();
    }

	// Read Phone Number
	public String getPhoneNumber() {
		sPhoneNumber = oPrefs.getString("PhoneNumber", "");
		return sPhoneNumber;
	}
	public void setPhoneNumber(String sValue) {
		oPrefsEdit.putString("PhoneNumber", sValue).commit();
	}
	
	// Phone Name
	public String getPhoneName() {
		// Unlike most getters this reads the preference only while the field is null, "null" or
		// blank, so a name that ReadUserData already took from the server wins over the stored
		// one.
		if (isNull(sPhoneName).equals(""))
			sPhoneName = oPrefs.getString("PhoneName", "");
		return sPhoneName;
	}
	public void setPhoneName(String sValue) {
		oPrefsEdit.putString("PhoneName", sValue).commit();
	}
	// Phone Status
	public String getPhoneStatus() {
		// Same rule as getPhoneName: a status already filled by ReadUserData is kept and the
		// stored value is ignored.
		if (isNull(sPhoneStatus).equals(""))
			sPhoneStatus = oPrefs.getString("PhoneStatus", "");
		return sPhoneStatus;
	}
	public void setPhoneStatus(String sValue) {
		oPrefsEdit.putString("PhoneStatus", sValue).commit();
	}

	// Phone Picture Filename
	public String getPhonePicture() {
		// The folder is the smallest multiple of 1024 above the index: iDBIndex 1500 gives
		// 1500/1024 = 1, (1+1)*1024 = 2048, so "/android/image/user/2048/1500/<phone>.jpg", and
		// 1024 also gives 2048. With iDBIndex 0 the previous value is returned unchanged.
		if (iDBIndex > 0)
			sPhonePicture = "/android/image/user/" + String.valueOf((iDBIndex / 1024 + 1) * 1024) + "/" + iDBIndex + "/" + sPhoneNumber + ".jpg";
		return sPhonePicture;
	}

	// DBIndex
	public int getDBIndex() {
		// The key is stored exactly as spelled here; getter and setter must keep the same spelling
		// or the saved index reads back as the default 0, meaning unknown.
		iDBIndex = oPrefs.getInt("DBINdex", 0);
    	return iDBIndex;
	}
	public void setDBIndex(int iValue) {
		oPrefsEdit.putInt("DBINdex", iValue).commit();
	}

	// Start Page
	public int getStartPage() {
		// Defaults differ by setting: start page 1, theme column 2, theme total 64, input type 1,
		// and 0 for the other integer settings.
		iStartPage = oPrefs.getInt("StartPage", 1);
    	return iStartPage;
	}
	public void setStartPage(int iValue) {
		oPrefsEdit.putInt("StartPage", iValue).commit();
	}

	// Theme Page
	public int getThemePage() {
		iThemePage = oPrefs.getInt("ThemePage", 0);
    	return iThemePage;
	}
	public void setThemePage(int iValue) {
		oPrefsEdit.putInt("ThemePage", iValue).commit();
	}
	
	// Theme Column
	public int getThemeColumn() {
		iThemeColumn = oPrefs.getInt("ThemeColumn", 2);
    	return iThemeColumn;
	}
	public void setThemeColumn(int iValue) {
		oPrefsEdit.putInt("ThemeColumn", iValue).commit();
	}
	
	// Theme Total
	public int getThemeTotal() {
		iThemeTotal = oPrefs.getInt("ThemeTotal", 64);
    	return iThemeTotal;
	}
	public void setThemeTotal(int iValue) {
		oPrefsEdit.putInt("ThemeTotal", iValue).commit();
	}
	
	// Friend Sort
	public int getFriendSort() {
		// Key spelled "FrientSort" in both methods; changing only one of them would stop the
		// stored sort from being read.
		iFriendSort = oPrefs.getInt("FrientSort", 0);
    	return iFriendSort;
	}
	public void setFriendSort(int iValue) {
		oPrefsEdit.putInt("FrientSort", iValue).commit();
	}
	
	// Make View Input Type
	public int getInputType() {
		iInputType = oPrefs.getInt("InputType", 1);
    	return iInputType;
	}
	public void setInputType(int iValue) {
		oPrefsEdit.putInt("InputType", iValue).commit();
	}
	
	// Make View Out Line
	public int getOutLine() {
		iOutLine = oPrefs.getInt("OutLine", 0);
    	return iOutLine;
	}
	public void setOutLine(int iValue) {
		oPrefsEdit.putInt("OutLine", iValue).commit();
	}
	
	// Auto Play
	public int getAutoPlay() {
		// The key contains a space, "Auto Play", and must match the one in setAutoPlay.
		iAutoPlay = oPrefs.getInt("Auto Play", 0);
    	return iAutoPlay;
	}
	public void setAutoPlay(int iValue) {
		oPrefsEdit.putInt("Auto Play", iValue).commit();
	}
	
	// Read Background
	public String getBackground() {
		// When nothing is stored, readBackgroundFolder fetches the server list and waits up to
		// CONNECTION_TIMEOUT; the folder it picks is saved only when writeEnvironment runs.
		sBackgroundFolder = oPrefs.getString("Background", "");
		if (isNull(sBackgroundFolder).equals(""))
			readBackgroundFolder();
    	return sBackgroundFolder;
	}
	public void setBackground(String sValue) {
		oPrefsEdit.putString("Background", sValue).commit();
	}
	
	// Read Story Group
	public String getStoryGroup() {
		sStoryGroup = oPrefs.getString("StoryGroup", "");
    	return sStoryGroup;
	}
	public void setStoryGroup(String sValue) {
		oPrefsEdit.putString("StoryGroup", sValue).commit();
	}
	
	// Read Story Group Array
	public ArrayList<String> getStoryGroupArray() {
		String sGroup; 
		
		// The list is stored in the "[a, b, c]" form of toString; stripping the brackets and
		// splitting on ", " gives back a, b, c. Only items that contain neither a bracket nor ", "
		// round-trip unchanged. With nothing stored the resource names in sGroupList are the
		// default.
		sGroup = oPrefs.getString("StoryGroupArray", Arrays.toString(sGroupList)).replace("[", "").replace("]", "");
		// An empty stored string still yields a one-element list holding "".
		sStoryGroupArray = new ArrayList<String>(Arrays.asList(sGroup.split(", ")));
		return sStoryGroupArray;
	}
	public void setStoryGroupArray(String sValue) {
		oPrefsEdit.putString("StoryGroupArray", sValue).commit();
	}

    // Read Phone Group 
	public String getPhoneGroup() {
		sPhoneGroup = oPrefs.getString("PhoneGroup", "");
    	return sPhoneGroup;
	}
	public void setPhoneGroup(String sValue) {
		oPrefsEdit.putString("PhoneGroup", sValue).commit();
	}
	
	// Read Phone Group Array
	public ArrayList<String> getPhoneGroupArray() {
		String sGroup; 
		
		// Parsed the same way as the story group array, with sPhoneList as the default.
		sGroup = oPrefs.getString("PhoneGroupArray", Arrays.toString(sPhoneList)).replace("[", "").replace("]", "");
		sPhoneGroupArray = new ArrayList<String>(Arrays.asList(sGroup.split(", ")));
		return sPhoneGroupArray;
	}
	public void setPhoneGroupArray(String sValue) {
		oPrefsEdit.putString("PhoneGroupArray", sValue).commit();
	}
    
	// Make View Width
	public int getMakeWidth() {
		iMakeWidth = oPrefs.getInt("MakeWidth", 0);
    	return iMakeWidth;
	}
	public void setMakeWidth(int iValue) {
		oPrefsEdit.putInt("MakeWidth", iValue).commit();
	}
	
	// Make View Height
	public int getMakeHeight() {
		iMakeHeight = oPrefs.getInt("MakeHeight", 0);
    	return iMakeHeight;
	}
	public void setMakeHeight(int iValue) {
		oPrefsEdit.putInt("MakeHeight", iValue).commit();
	}
	
	// Play View Width
	public int getViewWidth() {
		iViewWidth = oPrefs.getInt("ViewWidth", 0);
    	return iViewWidth;
	}
	public void setViewWidth(int iValue) {
		oPrefsEdit.putInt("ViewWidth", iValue).commit();
	}
	
	// Play View Height
	public int getViewHeight() {
		iViewHeight = oPrefs.getInt("ViewHeight", 0);
    	return iViewHeight;
	}
	public void setViewHeight(int iValue) {
		oPrefsEdit.putInt("ViewHeight", iValue).commit();
	}
	
	// Read Root Folder
	public String getRootFolder() {
		// readEnvironment calls this before starting its scan thread, which compares sRootPath
		// with "" and so needs it to be non-null.
		sRootPath = oPrefs.getString("Root Folder", "");
    	return sRootPath;
	}
	public void setRootFolder(String sValue) {
		oPrefsEdit.putString("Root Folder", sValue).commit();
	}
	
	// Read Root Template
	public String getRootTemplate() {
		sRootTemplate = oPrefs.getString("Root Template", "");
    	return sRootTemplate;
	}
	public void setRootTemplate(String sValue) {
		oPrefsEdit.putString("Root Template", sValue).commit();
	}
	
	// Read Sub Template
	public String getSubTemplate() {
		sSubTemplate = oPrefs.getString("Sub Template", "");
    	return sSubTemplate;
	}
	public void setSubTemplate(String sValue) {
		oPrefsEdit.putString("Sub Template", sValue).commit();
	}

    // Read Template Data
    public void getTemplateData() {
        String sTemp;

        // The stored template id is only a cache: each call asks the server for a template number
        // again.
        sTemplate = oPrefs.getString("Template", "");
        if (sTemplate.equals("")) {
            // First run: choose a template on the server and remember its id.
            sTemplate = readTemplateNo();
            setTemplateData(sTemplate);
        } else {
            sTemp = readTemplateNo();
            // A different answer replaces the stored id; a failed query makes readTemplateNo
            // return "", which also differs and is stored.
            if (!sTemplate.equals(sTemp)) {
                sTemplate = sTemp;
                setTemplateData(sTemplate);
            }
        }
        // readTemplateData builds its query from sTemplate, so it has to run after sTemplate is
        // settled above.
        sTemplateName = readTemplateData();
    }
    public void setTemplateData(String sValue) {
        oPrefsEdit.putString("Template", sValue).commit();
    }

    // All Application Data Read
    public String getAppData(String sRegist) {
    	// Generic access by key: getAppData defaults to "", getPreferences takes the caller's
    	// default, and deletePreferences removes the key and commits at once.
    	return oPrefs.getString(sRegist, "");
    }
    public String getPreferences(String sRegist, String sDefault) {
    	return oPrefs.getString(sRegist, sDefault);
    }
    public void setAppData(String sRegist, String sValue) {
		oPrefsEdit.putString(sRegist, sValue).commit();
    }
    public void deletePreferences(String sKey) {
        oPrefsEdit.remove(sKey).commit();
    }

	// Read Basic Environment
	public void readEnvironment() {
		String sIndex;

		// Device id and phone number are loaded first because the user lookup and getPhonePicture
		// below depend on them.
		getDeviceID();
        getPhoneNumber();
        if (isNull(sPhoneNumber).equalsIgnoreCase("")) {
            // Only when no phone number is stored: the device id is reset to ANDROID_ID, the SIM
            // line number is formatted by convertPhoneNumber, and when there is no line number the
            // device id also serves as the phone number.
            sDeviceID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            sPhoneNumber = convertPhoneNumber(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number());// 전화번호
            if (isNull(sPhoneNumber).equals(""))        sPhoneNumber = sDeviceID;
        }

		// db select fb_no
        getDBIndex();
        // Without a stored index, ask the server for the oldest FS_User row of this device.
        // ReadUserData queries only while jUserData is null, which onCreate ensures, and it also
        // fills sPhoneName and sPhoneStatus, which the two getters below then keep.
        if (iDBIndex == 0) {
	        sIndex = ReadUserData(false, "fb_device = '" + sDeviceID + "' Order by fb_no asc Limit 1");
	        if (!isNull(sIndex).equals(""))        iDBIndex = Integer.valueOf(sIndex);
	        
        }
		
		getPhoneName();
		getPhoneStatus();
        // Called only after iDBIndex and sPhoneNumber are final, because the picture path is built
        // from both.
        getPhonePicture();
		getStartPage();
		getThemePage();
		getThemeColumn();
		getThemeTotal();
		getFriendSort();
		getInputType();
		getOutLine();
		getAutoPlay();
		// May block this thread on the background list request when no folder is stored.
		getBackground();
		getStoryGroup();
		getStoryGroupArray();
		getPhoneGroup();
		getPhoneGroupArray();

		getRootFolder();
		getRootTemplate();
		getSubTemplate();
		getMakeWidth();
		getMakeHeight();
		getViewWidth();
		getViewHeight();
		// Makes two more blocking server queries: the random template number and then its data.
		getTemplateData();
		
		// The storage walk runs on its own thread, so sRootFileList and sRootPath are filled some
		// time after readEnvironment returns and callers may still see the old values.
		new Thread(new Runnable() {
            public void run() {
            	int iRootIndex;
        		
        		sMemoryPath = Environment.getExternalStorageDirectory().toString();
        		getFileDirectory(0, sMemoryPath);
        		// Chooses a root only when none is stored: the first collected folder whose path
        		// contains "Picture" (case-sensitive), for example a path ending in "/Pictures".
        		// With no match sRootPath stays "".
        		if (sRootPath.equals("")) {
        			iRootIndex = 0;
        			for (String sFile : sRootFileList) {
        				if (sFile.contains("Picture"))
        					break;
        				iRootIndex++;
        			}
        			if (iRootIndex < sRootFileList.size())
        				sRootPath = sRootFileList.get(iRootIndex);
        			return;
        		}	
            }
		}).start();
	}
	
	public void writeEnvironment() {
		// Saves every field back, each setter committing on its own. sStoryGroupArray and
		// sPhoneGroupArray must be non-null, which readEnvironment ensures, and their toString
		// form is what the array getters parse.
		setDeviceID(sDeviceID);
        setPhoneNumber(sPhoneNumber);
        setPhoneName(sPhoneName);
		setPhoneStatus(sPhoneStatus);
		setStartPage(iStartPage);
		setThemePage(iThemePage);
		setThemeColumn(iThemeColumn);
		setThemeTotal(iThemeTotal);
		setFriendSort(iFriendSort);
		setInputType(iInputType);
		setOutLine(iOutLine);
		setAutoPlay(iAutoPlay);
		setBackground(sBackgroundFolder);
		setStoryGroup(sStoryGroup);
		setStoryGroupArray(sStoryGroupArray.toString());
		setPhoneGroup(sPhoneGroup);
		setPhoneGroupArray(sPhoneGroupArray.toString());
		setRootFolder(sRootPath);
		setRootTemplate(sRootTemplate);
		setSubTemplate(sSubTemplate);
		setMakeWidth(iMakeWidth);
		setMakeHeight(iMakeHeight);
		setViewWidth(iViewWidth);
		setViewHeight(iViewHeight);
		setDBIndex(iDBIndex);
	}
	
    public void WriteDatabase() {
		new Thread(new Runnable() {
            public void run() {
                String sIndex;

                // Runs on a worker thread because each SQL helper blocks: if the server has no row
                // for this device, one is inserted, then fb_group is updated on the row with fb_no
                // = iDBIndex.
                sIndex = readUserField("fb_no");
                if (isNull(sIndex).equals(""))
                    insertUser();
                writeUserData("fb_group", sStoryGroupArray.toString());
            }
		}).start();
    }

	public String inputData(FragmentActivity fActivity, int iKey, String sTitle, String sData, String sURL) {
		// Starts ObvoRa_Input with the four extras; iKey is also the request code, so the
		// activity's onActivityResult can tell which input finished. The return value is always
		// "".
		Intent intent = new Intent(this, ObvoRa_Input.class);
		if (intent != null) {
			intent.putExtra("Key", iKey);
			intent.putExtra("Title", sTitle);
			intent.putExtra("Data", sData);
			intent.putExtra("URL", sURL);
			fActivity.startActivityForResult(intent, iKey);
		}
		return "";
	}
	public String inputData(Fragment fragment, int iKey, String sTitle, String sData, String sURL) {
		// Same as the activity version, but the result is delivered to the fragment's
		// onActivityResult.
		Intent intent = new Intent(this, ObvoRa_Input.class);
		if (intent != null) {
			intent.putExtra("Key", iKey);
			intent.putExtra("Title", sTitle);
			intent.putExtra("Data", sData);
			intent.putExtra("URL", sURL);
			fragment.startActivityForResult(intent, iKey);
		}
		return "";
	}

	public Intent sendBroadcast(String sAction, String sKey, String sValue) {
		// Sends a broadcast with the given action and one string extra through
		// Context.sendBroadcast, and returns the intent it sent.
		Intent intent = new Intent(sAction);
		if (intent != null) {
			intent.putExtra(sKey, sValue);
			sendBroadcast(intent);
		}
		return intent;
	}
	
	public int convertDpToPixel(float dp) {
		// Scales by densityDpi over the 160 dpi baseline and truncates: at 480 dpi the factor is
		// 3.0, so 10 dp gives 30 px.
		return (int) (dp * (iDensityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	public int convertPixelsToDp(float px) {
		// Inverse of convertDpToPixel, also truncated: at 480 dpi, 31 px gives 10.33, returned as
		// 10.
		return (int) (px / (iDensityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

    public String convertPhoneNumber(String sPhone) {
        try {
            // Parses with the locale country as default region and formats in international form;
            // with region "US", "2025550123" becomes "+1 202-555-0123". On a parse error the input
            // comes back unchanged.
            sPhone = phoneNumberUtil.format(phoneNumberUtil.parseAndKeepRawInput(sPhone, sCountryCode),
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
        }
        return sPhone;
    }

	public Drawable resizeImage(int resId, float w, float h)
    {
       // load the original Bitmap
       Bitmap BitmapOrg = BitmapFactory.decodeResource(resource, resId);

       // Sizes are those of the decoded bitmap, so w and h are exact target pixels.
       int width = BitmapOrg.getWidth();
       int height = BitmapOrg.getHeight();

       // calculate the scale
       float scaleWidth = w / width;
       float scaleHeight = h / height;

       // create a matrix for the manipulation
       Matrix matrix = new Matrix();
       // resize the bit map
       matrix.postScale(scaleWidth, scaleHeight);

       // recreate the new Bitmap
       Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);

       // make a Drawable from Bitmap to allow to set the BitMap
       // to the ImageView, ImageButton or what ever
       return new BitmapDrawable(resizedBitmap);
    }

	@Override
	public void onCreate() {
		// The lengths of these resource arrays set the sizes of sGroupList (5) and sPhoneList (4).
		final int [] iGroupList = {R.string.story_group1, R.string.story_group2, R.string.story_group3, R.string.story_group4,  R.string.story_group5};
        final int [] iPhoneList = {R.string.phone_group1, R.string.phone_group2, R.string.phone_group3, R.string.phone_group4};
        WindowManager wm;
		DisplayMetrics metrics;
		int iLength, i;

		super.onCreate();
		
		// Resource & SharedPreferences
		oPrefs = getSharedPreferences(getString(R.string.app_ename), MODE_PRIVATE);
		// The editor has to exist before readEnvironment, since every setter writes through it.
		oPrefsEdit = oPrefs.edit();
		
		wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
		metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		resource = this.getResources();

        phoneNumberUtil = PhoneNumberUtil.getInstance();
        // Uppercase country of the current locale, for example "US"; an empty country makes
        // parsing fail for numbers without a plus sign, so those stay as given.
        sCountryCode = resource.getConfiguration().locale.getCountry().toUpperCase();

		// Raw pixel size of the default display, kept for screens that lay out by it.
		iScreenWidth = metrics.widthPixels;
		iScreenHeight = metrics.heightPixels;
		iDensityDpi = metrics.densityDpi;
		iLength = iGroupList.length;
		sGroupList = new String[iLength];
		for (i = 0; i < iLength; i++)	sGroupList[i] = getString(iGroupList[i]);
		iLength = iPhoneList.length;
		sPhoneList = new String[iLength];
		for (i = 0; i < iLength; i++)	sPhoneList[i] = getString(iPhoneList[i]);
        sThemeGroup = getString(R.string.theme_menu02);
		sSecurity = getString(R.string.make_menu03);
		sSubTemplate = "";
		sRootTemplate = "";
		sMemoryPath = "";
		sTemplateName = "";
		sTemplate = "";
		// Reset before readEnvironment; the null JSON caches make the first ReadUserData,
		// readUserList and readBackgroundList calls query the server.
		iViewWidth = iViewHeight = iMakeWidth = iMakeHeight = 0;
		jUserList = null;
        jUserData = null;
        jTemplateList = null;
        jBackgroundList = null;

		nameList = null;
		phoneList = null;

        // readEnvironment comes last because it needs the preferences, phoneNumberUtil,
        // sCountryCode and the null caches set above; it runs on the main thread and waits on
        // several server round trips.
        pContents = null;

		// read environment value
		readEnvironment();
	}

    public void initImageLoader() {
        new Thread(new Runnable() {
            public void run() {
                // Display defaults: the noimage drawable on failure, memory and disk caching, EXIF
                // orientation applied, and RGB_565 decoding at 2 bytes per pixel instead of 4.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnFail(R.drawable.noimage)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                // Disk cache of 16*1024*1024 = 16,777,216 bytes with MD5 file names; LIFO serves
                // the most recent requests first, and only one size of each image is kept in
                // memory.
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                        .threadPriority(Thread.NORM_PRIORITY - 1)
                        .denyCacheImageMultipleSizesInMemory()
                        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                        .diskCacheSize(16 * 1024 * 1024)
                        .tasksProcessingOrder(QueueProcessingType.LIFO)
                        .defaultDisplayImageOptions(options)
                        .build();

                // The field is set only here, on the worker thread, so it stays null until this
                // thread runs.
                imgLoader = ImageLoader.getInstance();
                imgLoader.init(config);
            }
        }).start();
    }
    public void stopImageLoader() {
        // The null check covers a stop that comes before the init thread has set imgLoader.
        if (imgLoader != null)
            imgLoader.stop();
    }

    // Common Method
	public void Sleep(long iSleepTime) {
        try {
            // An interrupt ends the sleep early and is swallowed; Thread.sleep has already cleared
            // the thread's interrupt flag when it throws.
            Thread.sleep(iSleepTime);
        } catch (InterruptedException e) {
        }
    }

	public String isNull(String sValue) {
		String sData;
		
		// The "null" test runs before trimming: "null" and "NULL" give "", but " null " is trimmed
		// and returned as "null".
		if (sValue == null || sValue.equalsIgnoreCase("null"))
			sData = "";
		else
			sData = sValue.trim();
		return sData;
	}

	public String isNull(Object sValue) {
		String sData;
		
		// Goes through toString, so JSONObject.NULL, whose toString is "null", also maps to "".
		if (sValue == null)
			sData = "";
        else if (sValue.toString().equalsIgnoreCase("null"))
            sData = "";
		else
			sData = sValue.toString().trim();
		return sData;
	}

	public void DeleteFile(String sFile) {
		File fName;
		// Deletes only an existing file; the result of delete is ignored.
		fName = new File(sFile);
		if (fName.exists())
			fName.delete();
	}
	
	public ImageView setImageBitmap(ImageView imgView, String sPathFilename) {
		if (!isNull(sPathFilename).equals("")) {
			if (sPathFilename.contains(sSystemURL))
				imgLoader.displayImage(sPathFilename, imgView);
			else
				imgLoader.displayImage("file://" + sPathFilename, imgView);
		} else	imgView.setImageResource(R.drawable.noimage);
		return imgView;
	}

	public AdaptiveSurfaceView setMovieBitmap(AdaptiveSurfaceView surfaceView, String sPathFilename) {
		return surfaceView;
	}
	
	public void saveImage(Context context, Bitmap bitmap, String sPathName) {
		OutputStream out;
	    try {      	    	
	    	// Writes JPEG at quality 100; exceptions are swallowed, so the caller cannot tell
	    	// whether the file was written.
	    	out = new BufferedOutputStream(new FileOutputStream(sPathName));
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.close();
	    } catch (Exception e) {
	    }
	}

	public void copyFile(File src, File dst) {
		FileInputStream inStream;
		FileOutputStream outStream;
		FileChannel inChannel;
		FileChannel outChannel;
		
		try {
			inStream = new FileInputStream(src);
			outStream = new FileOutputStream(dst);
			inChannel = inStream.getChannel();
			outChannel = outStream.getChannel();
			// Copies the whole source from position 0 in one channel transfer; open or copy errors
			// are swallowed.
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inStream.close();
			outStream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Walks a folder tree looking for image files. Below the top, it returns true at the first
	 * image or image-holding subfolder; at depth 0 it keeps going and adds each such top-level
	 * folder to sRootFileList. Example: /sdcard/DCIM/Camera/a.jpg makes Camera true, so DCIM is
	 * true, so /sdcard/DCIM is collected. Images lying directly in the top folder are not
	 * collected, and depth 0 always returns false.
	 */
	public boolean getFileDirectory(int iDepth, String sPath) {
		File file, fCheck;
		String [] sFileList;
		boolean bFlag = false;
		String sFilename, sFilePath;
			
		// The list is reset only by the top call, so nested calls add to the same list.
		if (iDepth == 0) sRootFileList = new ArrayList<String>();
		file = new File(sPath);
		sFileList = file.list();
		// list() gives null when the path is not a readable folder, which counts as holding no
		// images.
		if (sFileList == null) return bFlag;
		for (String sFile : sFileList) {
			sFilePath = sPath + "/" + sFile;
			fCheck = new File(sFilePath);
			if (fCheck.isDirectory()) {	// For Folder
				// Any folder whose full path contains "thumb" is skipped with everything below it.
				if (!sFilePath.contains("thumb") && getFileDirectory((iDepth+1), sFilePath)) {
					if (iDepth > 0) {
						bFlag = true;
						break;
					} else if (iDepth == 0) {
						sRootFileList.add(sFilePath);
					}
				}
			} else {
				sFilename = sFilePath.toLowerCase();
				// Extensions are compared on the lowercased path, so ".JPG" matches too.
				if (sFilename.endsWith(".bmp") || sFilename.endsWith(".jpg") || sFilename.endsWith(".jpeg") || sFilename.endsWith(".gif")|| sFilename.endsWith(".png")) {
					if (iDepth > 0) {
						bFlag = true;
						break;
					}
				}
			}
		}
		
		return bFlag;
	}

	public JSONArray getFileList(final String sFileURL, final String sPath, final boolean bFlag) {
		final StringBuilder strBuilder;
		// Results go into the shared jBackgroundList field. With bFlag true the caller waits up to
		// CONNECTION_TIMEOUT for the reply; with bFlag false it returns at once with the value the
		// field already held, and the reply replaces it later.
		final CountDownLatch signal = new CountDownLatch(1);
		
		try {
			strBuilder = new StringBuilder();
			final RequestParams params = new RequestParams();
			params.put("Folder", URLEncoder.encode(sPath, "utf-8"));
		
	        new Thread(new Runnable() {
	            public void run() {		                            
	                AsyncHttpClient client = new AsyncHttpClient();
	    	    	client.setTimeout(CONNECTION_TIMEOUT);
                    client.setMaxRetriesAndTimeout(1, CONNECTION_TIMEOUT);
	    			client.post(sFileURL, params, new AsyncHttpResponseHandler() {
		    	    	@Override
		    	    	public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
		    	    		strBuilder.append(new String(responseBody));
		    	    		try {
		    	    			// A body that does not parse as a JSON array sets the list to null
		    	    			// instead of keeping the old one.
		    	    			jBackgroundList = new JSONArray(strBuilder.toString());
		    	    		} catch (Exception e1) {
		    	    			jBackgroundList = null;
		    	    		}
		    	    		
		    	    		// The latch is counted down only when a caller is waiting on it.
		    	    		if (bFlag)	signal.countDown();
		    	    	}
		    	    	
		    	        @Override
		    	        public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable error) {
                            jBackgroundList = null;
		    	        	if (bFlag)	signal.countDown();
		    	        }
		    	    });
	            }
	        }).start();
	        
	        if (bFlag)	signal.await(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS); 
		}catch (Exception e) {
			if (bFlag)	signal.countDown();
		}
		return jBackgroundList;
	}

	/**
	 * Posts Folder to the given URL and waits up to CONNECTION_TIMEOUT. The array is local, not
	 * shared: an empty body after a failure or timeout makes the JSONArray constructor throw, so
	 * those cases return null.
	 */
	public JSONArray getWebFile(final String sURL, final String sPath) {
		final StringBuilder strBuilder;
		final CountDownLatch signal = new CountDownLatch(1);
		JSONArray jFileList = null;
		
		strBuilder = new StringBuilder();
		
		try {
			final RequestParams params = new RequestParams();
			params.put("Folder", URLEncoder.encode(sPath, "utf-8"));
		
	        new Thread(new Runnable() {
	            public void run() {		                            
	                AsyncHttpClient client = new AsyncHttpClient();
	    	    	client.setTimeout(CONNECTION_TIMEOUT);
                    client.setMaxRetriesAndTimeout(1, CONNECTION_TIMEOUT);
	    			client.post(sURL, params, new AsyncHttpResponseHandler() {
		    	    	@Override
		    	    	public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
		    	    		strBuilder.append(new String(responseBody));
		    	    		signal.countDown();
		    	    	}
		    	    	
		    	        @Override
		    	        public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable error) {
		    	        	signal.countDown();
		    	        }
		    	    });
	            }
	        }).start();
	        
			signal.await(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS); 
			jFileList = new JSONArray(strBuilder.toString());
		}catch (Exception e) {
			signal.countDown();
		}
		return jFileList;
	}

	/**
	 * Same blocking pattern against board.php, sending a database name and SQL text; returns null
	 * when nothing usable arrives.
	 */
	public JSONArray readBoardList(final String sDB, final String sSQL) {
		JSONArray jArrayData = null;
		final StringBuilder strBuilder;
		final CountDownLatch signal = new CountDownLatch(1);

		try {
			strBuilder = new StringBuilder();
			final RequestParams params = new RequestParams();
			params.put("DB", URLEncoder.encode(sDB, "utf-8"));
			params.put("SQL", URLEncoder.encode(sSQL, "utf-8"));
			
	        new Thread(new Runnable() {
	            public void run() {		                            
	                AsyncHttpClient client = new AsyncHttpClient();
	    	    	client.setTimeout(CONNECTION_TIMEOUT);
                    client.setMaxRetriesAndTimeout(1, CONNECTION_TIMEOUT);
	    			client.post(sSystemURL + "/android/board.php", params, new AsyncHttpResponseHandler() {
		    	    	@Override
		    	    	public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
		    	    		strBuilder.append(new String(responseBody));
		    	    		signal.countDown();
		    	    	}
		    	    	
		    	        @Override
		    	        public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable error) {
		    	        	signal.countDown();
		    	        }
		    	    });
	            }
	        }).start();
	        
	        signal.await(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
			jArrayData = new JSONArray(strBuilder.toString());
		}catch (Exception e) {
			signal.countDown();
		}
		return jArrayData;
	}

	/**
	 * Blocking SQL query against querysql.php on sDBName. The worker thread posts; the latch is
	 * released on success, failure or an encoding error, and the caller waits at most
	 * CONNECTION_TIMEOUT before parsing whatever arrived.
	 */
	public JSONArray httpQuerySQL(final String sQuerySQL)  {
        JSONArray jArrayData;
		final StringBuilder strBuilder;
		final CountDownLatch signal = new CountDownLatch(1);
		jArrayData = null;

        try {
    		strBuilder = new StringBuilder();

            new Thread(new Runnable() {
                public void run() {
                    RequestParams params = new RequestParams();
                    try {
                        params.put("Database", URLEncoder.encode(sDBName, "utf-8"));
                        params.put("QuerySQL", URLEncoder.encode(sQuerySQL, "utf-8"));
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(CONNECTION_TIMEOUT);
                        client.setMaxRetriesAndTimeout(1, CONNECTION_TIMEOUT);
                        client.post(sSystemURL + "/android/querysql.php", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                                strBuilder.append(new String(responseBody));
                                signal.countDown();
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable error) {
                                signal.countDown();
                            }
                        });
                    } catch (UnsupportedEncodingException e1) {
                        signal.countDown();
                    } catch (Exception e1) {
                        signal.countDown();
                    }
                }
            }).start();

            signal.await(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            // Turns JSON nulls into empty strings before parsing, so {"fb_name":null} becomes
            // {"fb_name":""} and getString gives "" rather than "null". Only ":null" with no space
            // after the colon is matched.
            jArrayData = new JSONArray(strBuilder.toString().replace(":null", ":\"\""));
        }  catch (JSONException | InterruptedException e) {
            signal.countDown();
        } catch (Exception e) {
            signal.countDown();
        }
        return jArrayData;
    }

    /**
     * Same as httpQuerySQL except that the database name comes from the caller instead of sDBName.
     */
    public JSONArray httpQuerySQLDB(final String sQuerySQL, final String sDB)  {
        JSONArray jArrayData;
        final StringBuilder strBuilder;
        final CountDownLatch signal = new CountDownLatch(1);
        jArrayData = null;

        try {
            strBuilder = new StringBuilder();

            new Thread(new Runnable() {
                public void run() {
                    RequestParams params = new RequestParams();
                    try {
                        params.put("Database", URLEncoder.encode(sDB, "utf-8"));
                        params.put("QuerySQL", URLEncoder.encode(sQuerySQL, "utf-8"));
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(CONNECTION_TIMEOUT);
                        client.setMaxRetriesAndTimeout(1, CONNECTION_TIMEOUT);
                        client.post(sSystemURL + "/android/querysql.php", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                                strBuilder.append(new String(responseBody));
                                signal.countDown();
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable error) {
                                signal.countDown();
                            }
                        });
                    } catch (UnsupportedEncodingException e1) {
                        signal.countDown();
                    } catch (Exception e1) {
                        signal.countDown();
                    }
                }
            }).start();

            signal.await(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            jArrayData = new JSONArray(strBuilder.toString().replace(":null", ":\"\""));            
        }  catch (JSONException | InterruptedException e) {
            signal.countDown();
        } catch (Exception e) {
            signal.countDown();
        }
        return jArrayData;
    }
    
    /**
     * Runs a statement through execsql.php and waits up to CONNECTION_TIMEOUT. The reply body is
     * ignored and nothing is returned, so callers cannot tell whether the statement ran.
     */
    public static void httpExecSQL(final String sExecSQL)  {
		final CountDownLatch signal = new CountDownLatch(1);

        try {
            new Thread(new Runnable() {
                public void run() {
                    RequestParams params = new RequestParams();
                    try {
                        params.put("Database", URLEncoder.encode(sDBName, "utf-8"));
                        params.put("ExecSQL", URLEncoder.encode(sExecSQL, "utf-8"));
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(CONNECTION_TIMEOUT);
                        client.setMaxRetriesAndTimeout(1, CONNECTION_TIMEOUT);
                        client.post(sSystemURL + "/android/execsql.php", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {                                
                                signal.countDown();
                            }

                            @Override
                            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable error) {
                                signal.countDown();
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        signal.countDown();
                    } catch (Exception e) {
                        signal.countDown();
                    }
                }
            }).start();

            signal.await(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        }  catch (Exception e) {
            signal.countDown();
        }
        return;
    }
    
    /**
     * Fire-and-forget multipart upload: the caller does not wait, and no timeout is set on this
     * client.
     */
    public void fileUpload(final String sURL, final String sServerPath, final String sClientPath, final boolean bDelete) {
	    new Thread(new Runnable() {
            public void run() {
                try { 
    		        RequestParams requestParams = new RequestParams();
    	            requestParams.put("uploadName", sServerPath);
    	            requestParams.put("uploadFile", new File(sClientPath));
    	            
    	            AsyncHttpClient client = new AsyncHttpClient();
                    client.post(sURL, requestParams, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                           	// The local file is removed only after a successful upload and only
                           	// when bDelete is set.
                           	if (bDelete) {
                       			File file = new File(sClientPath);
                   				if (file.exists())  file.delete();
                   			}
                        }

                        @Override
                        public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] errorResponse, Throwable error) {
                        }
                    });
                } catch (Exception e) {}
            }
	    }).start();
    }
    
    public void insertUser() {
		String sIndex;

		// Adds a row with this device id, phone number and the server's timestamp. httpExecSQL
		// waits for it, so the read below can see the new row if the insert finished within the
		// timeout.
		httpExecSQL("Insert Into FS_User (fb_device, fb_phone, fb_date) Values ('" + sDeviceID + "', '" + sPhoneNumber + "', CURRENT_TIMESTAMP())");
		
		// Get Index
		if (iDBIndex == 0) {
	        // Picks up the oldest row for this device, and only when no index was known before.
	        sIndex = readUserField("fb_no");
	        if (!isNull(sIndex).equals(""))        iDBIndex = Integer.valueOf(sIndex);
	        
		}
    }

    public void writeUserData(String sField, String sValue) {
		// Quotes in the value are doubled so they stay inside the SQL string literal
		httpExecSQL("Update FS_User Set " + sField + " = '" + String.valueOf(sValue).replace("'", "''") + "' Where fb_no = " + iDBIndex);
    }
    
    public void readBackgroundList(boolean bFlag) {
		// Fetches only when nothing is cached or bFlag forces it; bFlag also makes the call wait
		// for the reply.
		if (jBackgroundList == null || bFlag)
			getFileList(sSystemURL + "/android/background.php", "/android/image/background", bFlag);

    }
	public void readBackgroundFolder() {
		try {
			readBackgroundList(true);
			// The first name in the list becomes the folder; an empty array makes getString(0)
			// throw, which leaves sBackgroundFolder as it was.
			if (jBackgroundList != null)
				sBackgroundFolder = isNull(jBackgroundList.getString(0));
		}catch (JSONException e1) {}
	}

    public String ReadUserData(boolean bFlag, String sWhere) {
        try {
            // Queries only when nothing is cached or bFlag forces it; with a cache and bFlag false
            // the method returns "" even if the cached array has a row.
            if (jUserData == null || bFlag) {
                jUserData = httpQuerySQL("Select fb_no, fb_name, fb_status From FS_User Where " + sWhere);
                if (jUserData != null) {
                    if (jUserData.length() > 0) {
                        JSONObject jObject = jUserData.getJSONObject(0);
                        // Side effect: the first row also sets sPhoneName and sPhoneStatus.
                        sPhoneName = jObject.getString("fb_name");
                        sPhoneStatus = jObject.getString("fb_status");
                        return jObject.getString("fb_no");
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

	public String readUserField(String sField) {
		String sData;
		JSONArray jUData;
		JSONObject jUObject;
		
		sData = "";
		try {
			// Looks up by device id, taking the lowest fb_no; returns "" when there is no row or
			// the query fails.
			jUData = httpQuerySQL("Select " + sField + " From FS_User Where fb_device = '" + sDeviceID + "' Order by fb_no asc Limit 1");
			if (jUData != null) {
				if (jUData.length() > 0) {
					jUObject = jUData.getJSONObject(0);
					sData = jUObject.getString(sField);
				}
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
		return sData;
	}

    public String readUserField(String sField, String sWhere) {
        String sData;
        JSONArray jUData;
        JSONObject jUObject;

        sData = "";
        try {
            // The caller's condition goes straight into the WHERE clause, followed by the same
            // ordering and limit.
            jUData = httpQuerySQL("Select " + sField + " From FS_User Where " + sWhere + " Order by fb_no asc Limit 1");
            if (jUData != null) {
                if (jUData.length() > 0) {
                    jUObject = jUData.getJSONObject(0);
                    sData = jUObject.getString(sField);
                }
            }
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return sData;
    }
    
    public void readUserList(boolean bFlag) {
    	if (jUserList == null || bFlag) {
	    	// Joins FS_List with FS_User to get the user rows linked to this user's iDBIndex,
	    	// ordered by fb_no; cached until bFlag forces a reload.
	    	jUserList = httpQuerySQL("Select * From FS_List Inner Join FS_User Where fl_linkno = fb_no And fl_userno = " + iDBIndex + " Order by fb_no asc");
    	}
	}

    public void readArrayUserList(boolean bFlag, String sArray) {
    	if (jAllUserList == null || bFlag) {
	    	// sArray goes into the In clause as given, so it must already be a comma-separated
	    	// list of SQL literals.
	    	jAllUserList = httpQuerySQL("Select * From FS_User Where fb_phone In (" + sArray + ")");
    	}
    }

    public JSONArray readUserGroup() {
        // One row per group of this user with its member count in fl_count.
        return httpQuerySQL("Select fl_group, count(fl_group) as fl_count From FS_List Where fl_userno = " + iDBIndex + " Group by fl_group");
    }

    public void readPopupData(FragmentActivity fActivity) {
        JSONArray jWebList;
        String sSQL;

        sSQL = "Select wr_id From g4_write_AppPopup Order by wr_datetime desc Limit 1";
        // Blocks up to CONNECTION_TIMEOUT on the board query; when the newest popup post exists,
        // ObvoRa_Web is started over the given activity.
        jWebList = readBoardList("BindStory", sSQL);
        if (jWebList != null) {
            if (jWebList != null && jWebList.length() > 0) {
                Intent intent = new Intent(this, ObvoRa_Web.class);
                if (intent != null)
                    fActivity.startActivity(intent);
            }
        }
    }

    public JSONArray readTemplateList(int iIndex) {
        // All template rows with this ft_no.
        return httpQuerySQL("Select * From FS_Template Where ft_no = " + iIndex);

    }

    public JSONArray readTemplateList(int iGroup, int iChild) {
        // Templates in one group with the given child number.
        return httpQuerySQL("Select * From FS_Template Where ft_group = " + String.valueOf(iGroup) + " And ft_child = " + String.valueOf(iChild) + " Order by ft_child asc");
    }

    public String readTemplateNo() {
    	try {
	    	// Picks one row in random order and returns its ft_no, or "" when there is no row or
	    	// the query fails.
	    	JSONArray jTemplate = httpQuerySQL("Select ft_no, MAX(ft_mark) From FS_Template Order By RAND() Limit 1");
	        if (jTemplate != null) {
	        	if (jTemplate.length() > 0)
	        		return jTemplate.getJSONObject(0).getString("ft_no");
	        }
		} catch (JSONException e) {
		} catch (Exception e) {}
		return "";
    }
    
    public String readTemplateData() {
    	try {
	    	// Uses the current sTemplate as the id, so getTemplateData sets it before calling
	    	// this; returns "" when nothing comes back.
	    	JSONArray jTemplate = httpQuerySQL("Select ft_data From FS_Template Where ft_no = " + sTemplate);
	        if (jTemplate != null) {
	        	if (jTemplate.length() > 0)
	        		return jTemplate.getJSONObject(0).getString("ft_data");
	        }
		} catch (JSONException e) {
		} catch (Exception e) {}
		return "";
    }
    
    public JSONArray ReadContentData(String sWhere) {
    	// sWhere is appended right after "FS_Data" with no space, so it must begin with one, for
    	// example " Where ...".
    	return httpQuerySQL("Select * From FS_Data" + sWhere);
	}
    
    public WebView SetWebView(WebView oWebView, boolean bScale) {
		WebSettings webSettings = oWebView.getSettings();		
		// Pages always load without cache, with JavaScript allowed to run and to open windows, no
		// scrollbars, and single-column layout.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		oWebView.setHorizontalScrollBarEnabled(false);
		oWebView.setVerticalScrollBarEnabled(false);
		oWebView.setScrollbarFadingEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// With bScale, the page is laid out on a wide viewport zoomed out to fit the width, can be
		// pinch-zoomed without on-screen controls, and gets a transparent background.
		if (bScale) {
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setDisplayZoomControls(false);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
            oWebView.setBackgroundColor(Color.TRANSPARENT);
		}
		return oWebView;
	}
}
