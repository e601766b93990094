/*
 * Shows a side-menu list of theme groups whose titles come from string resources, and keeps the
 * chosen group in the shared application object as sThemeGroup and iThemePage. onCreateView
 * resolves the titles and wires up the list. It also sizes an image and loads it once layout is
 * known. onActivityCreated then builds the adapter through getListData. A tap stores the choice
 * and redraws the check marks. It then closes the menu, updates the title and broadcasts a refresh
 * to the theme screen.
 */
package com.obvora;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvora.common.ObvoRa_Data;

import java.util.ArrayList;

public class ThemePage_Menu extends Fragment implements AdapterView.OnItemClickListener {

    private View rootView;
    private Context context;
    private FragmentActivity mainActivity;

    private ListAdapter listAdapter;
    private ListView listView;

    private ObvoRa_Data _AppData;

    /**
     * Display order of the menu; titles written in brackets become section headers.
     */
    private int[] iGroup =
            { R.string.theme_menu01
                    , R.string.theme_menu02
                    , R.string.theme_menu03
                    , R.string.theme_menu04
                    , R.string.theme_menu05
                    , R.string.theme_menu06
                    , R.string.theme_menu07
                    , R.string.theme_menu08
                    , R.string.theme_menu09
            };

    /**
     * Resolved titles, indexed the same as iGroup and as list positions.
     */
    private String[] sGroup;

    /**
     * Rebuilds the whole adapter on the UI thread, because setAdapter touches views. It does
     * nothing when no activity is attached, and it needs sGroup and listView from onCreateView.
     */
    public void getListData() {

        if (mainActivity == null) return;
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                int iCount = sGroup.length;
                int iconRes;

                ArrayList<ListData> arrayList = new ArrayList<ListData>();

                for(int i=0;i<iCount;i++) {

                    // If no title matches, iThemePage keeps its previous value; with duplicate
                    // titles the last match wins.
                    if (_AppData.isNull(_AppData.sThemeGroup).equals(sGroup[i]) == true)
                        _AppData.iThemePage = i;

                    // For example, if sThemeGroup equals sGroup[3], row 3 gets mark_on and every
                    // other non-header row gets mark.
                    iconRes = _AppData.isNull(_AppData.sThemeGroup).equals(sGroup[i]) == true ?
                            R.drawable.mark_on : R.drawable.mark;

                    // Titles in brackets are section headers and get no icon
                    if (sGroup[i].charAt(0) == '[')
                        iconRes = 0;

                    arrayList.add(new ListData(sGroup[i], iconRes));
                }

                // A fresh adapter replaces the old one on each call, so the list reflects the
                // current selection.
                listAdapter = new ListAdapter(context, R.layout.menuframe_item, arrayList);
                if (listAdapter != null)
                    listView.setAdapter(listAdapter);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.menuframe_list, container, false);
        mainActivity = getActivity();
        context = inflater.getContext();

        // The application object must be a ObvoRa_Data, or this cast throws.
        _AppData = (ObvoRa_Data) mainActivity.getApplication();

        int iLength = iGroup.length;
        sGroup = new String[iLength];

        for (int i=0;i<iLength;i++)
            sGroup[i] = getString(iGroup[i]);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        final ImageView imgAD = (ImageView) rootView.findViewById(R.id.imgAD);
        final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.lLayout);

        // The layout width is only known after layout, so sizing waits for the first global layout
        // pass.
        ViewTreeObserver vto = linearLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgAD.getLayoutParams();
                // The image gets a 4:3 box, e.g. a width of 400 px gives a height of 300 px.
                params.height = linearLayout.getWidth() * 3 / 4;
                imgAD.setLayoutParams(params);

                _AppData.imgLoader.displayImage("http://promo.example/img/about.jpg", imgAD);

                // Removing the listener makes the sizing and image load happen once rather than on
                // every layout pass.
                linearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called here because mainActivity, sGroup and listView are only set once onCreateView has
        // run.
        getListData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions 0, 2 and 5 are section headers
        if (position == 0 || position == 2 || position == 5) return;

        // The choice lives in the application object so other screens can read it.
        _AppData.sThemeGroup = listAdapter.getItem(position).sTitle;
        _AppData.iThemePage = position;

        // Redrawing reruns getView, which compares sThemeGroup with each title and so moves the
        // check mark.
        listAdapter.notifyDataSetChanged();

        ((ObvoRa) mainActivity).closeMenuFrame();
        ((ObvoRa) mainActivity).updateTitle();

        // Receivers registered for "ThemePage.Receiver" learn that the screen must be refreshed.
        _AppData.sendBroadcast("ThemePage.Receiver","MsgType", "Refresh Screen");
    }

    /**
     * Caches a row's child views; it is stored as the row's tag so recycled rows skip
     * findViewById.
     */
    private class ListHolder {

        public ImageView imgView;
        public TextView sTitle;
    }

    /**
     * One menu row; iconRes 0 marks a section header.
     */
    private class ListData {

        public String sTitle;
        public int iconRes;

        public ListData(String title, int resId) {
            sTitle = title;
            iconRes = resId;
        }
    }

    /**
     * The item count is captured once at construction, so the adapter is rebuilt rather than
     * mutated when the data changes.
     */
    private class ListAdapter extends BaseAdapter {

        Context context;
        int layoutId;
        LayoutInflater inflater;
        ListHolder listHolder;
        ListData listItem;

        ArrayList<ListData> dataArray;
        int iArraySize;

        ListAdapter(Context _context, int _layoutId, ArrayList<ListData> _dataArray) {

            context = _context;
            layoutId = _layoutId;
            dataArray = _dataArray;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A null list yields zero rows.
            iArraySize = 0;

            if (dataArray != null)
                iArraySize = dataArray.size();
        }

        public int getCount() {

            return iArraySize;
        }

        public long getItemId(int position) {

            return position;
        }

        public ListData getItem(int position) {

            return dataArray == null ? null : dataArray.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // listItem and listHolder are fields overwritten on every call, so they only hold the
            // row being built.
            listItem = getItem(position);
            if (convertView == null) {

                convertView = inflater.inflate(layoutId, null);

                listHolder = new ListHolder();
                listHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                listHolder.sTitle = (TextView) convertView.findViewById(R.id.txtMenu);

                convertView.setTag(listHolder);

            } else
                listHolder = (ListHolder) convertView.getTag();

            // Header rows are narrower in text size and carry no mark.
            if (listItem.iconRes == 0) {

                // Section header: show the title without its brackets
                listHolder.imgView.setVisibility(View.GONE);
                listHolder.sTitle.setTextSize(10);
                // Drops the first and last character, so a title "[X]" is shown as "X".
                listHolder.sTitle.setText(listItem.sTitle.substring(1,listItem.sTitle.length() - 1));

            } else {

                listHolder.imgView.setVisibility(View.VISIBLE);
                // The mark is chosen from the current sThemeGroup rather than the stored iconRes,
                // so it follows the selection after notifyDataSetChanged.
                listHolder.imgView.setImageResource
                        (_AppData.sThemeGroup.equals(listItem.sTitle) == true ?
                                R.drawable.mark_on : R.drawable.mark);
                listHolder.sTitle.setTextSize(13);
                listHolder.sTitle.setText(listItem.sTitle);
            }

            return convertView;
        }
    }

}
