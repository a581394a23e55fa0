/*
 * Shows the ad-scan details of one installed package, named by the "packageName" intent extra, and
 * lets the user switch ad blocking for it on or off. onCreate looks up the package and builds
 * three groups of rows: one image entry, the fixed behavior labels, and the ad platform names from
 * the "adDetail" extra. initView then binds these groups to an expandable list, and its adapter
 * reads the group and child lists by index. Block state lives in the ADScanResult entries of the
 * scan result list held by Globals. isADBlocked reads that state once, each click flips it through
 * setBlockStatus, and the click also mirrors it into the "last_scanads" preferences file.
 */
package com.lanviren.cloudscan.adblock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviren.cloudscan.Globals;
import com.lanviren.cloudscan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ADDetailActivity extends Activity implements OnClickListener {

    /**
     * Preferences file in which onClick stores each blocked package name mapped to its ad platform
     * string, and from which it removes that key on unblock.
     */
    private static final String SHAREDPREFERENCES_NAME = "last_scanads";
    /**
     * group and child are parallel by index: child.get(i) holds the rows under group.get(i), so
     * onCreate must add both in the same order.
     */
    private List<String> group = new ArrayList<String>();
    private List<List<String>> child = new ArrayList<List<String>>();

    private ExpandableListView expList;

    private PackageInfo packageInfo;

    private ImageView appIcon, adBlocked;

    private Button btnAdBlock;

    private TextView appName, adInfo;

    private String packageName;

    private PackageManager pm;

    /**
     * Boxed copy of the matching ADScanResult flag. It is set in onCreate before initView unboxes
     * it, and onClick keeps it in step with the shared list.
     */
    private Boolean blocked;

    /**
     * Rows of the second group, identical for every package whatever the scan found.
     */
    private String[] adBehaviorAll = new String[]{
            "弹出广告条", "获取手机网络信息", "获取您的位置", "获取手机状态信息", "获取手机WIFI信息"};
    private List<String> adPlatform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        packageName = intent.getStringExtra("packageName");

        pm = getPackageManager();

        // If the package is not installed, the activity finishes before any layout is set, and the
        // return keeps the null packageInfo from being used.
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            finish();
            return;
        }
        adPlatform = intent.getStringArrayListExtra("adDetail");
        List<String> adBehavior = Arrays.asList(adBehaviorAll);
        // The first group gets a single entry so getChildrenCount(0) returns 1. Its text is never
        // displayed, because getChildView draws an image for group 0.
        List<String> adImageString = new ArrayList<String>();
        adImageString.add("图片");
        child.add(adImageString);
        child.add(adBehavior);
        child.add(adPlatform);

        group.add("广告样式");
        group.add("广告行为");
        group.add("广告插件");
        // The layout must be set before initView, whose findViewById calls depend on it.
        setContentView(R.layout.activity_adinfo);
        blocked = isADBlocked(packageName);
        initView();
    }

    private void initView() {

        expList = (ExpandableListView) findViewById(R.id.ad_detail_list);
        expList.setGroupIndicator(null);
        expList.setAdapter(adapter);
        // Group 0 is expanded before the listener is attached, so this expansion collapses
        // nothing.
        expList.expandGroup(0);
        expList.setOnGroupExpandListener(new OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Accordion behavior: expanding group 2, for example, collapses groups 0 and 1,
                // leaving at most one group open through user taps.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        expList.collapseGroup(i);
                    }
                }

            }
        });
        appIcon = (ImageView) findViewById(R.id.app_icon);
        appIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm));

        adBlocked = (ImageView) findViewById(R.id.img_blocked);
        btnAdBlock = (Button) findViewById(R.id.btn_ad_block);

        // The label and badge start from the state read in onCreate. onClick later switches them
        // the same way.
        if (blocked) {
            adBlocked.setVisibility(View.VISIBLE);
            btnAdBlock.setText(getResources().getString(R.string.btn_adblock_cancel));
        } else {
            adBlocked.setVisibility(View.INVISIBLE);
            btnAdBlock.setText(getResources().getString(R.string.btn_adblock));
        }

        appName = (TextView) findViewById(R.id.app_title);
        appName.setText(packageInfo.applicationInfo.loadLabel(pm));

        adInfo = (TextView) findViewById(R.id.ad_info);
        // Fills the resource's format placeholder with the number of platform names passed in, so
        // three names give a count of 3.
        adInfo.setText(String.format(getResources().getString(R.string.app_ad_count), adPlatform.size()));

        btnAdBlock.setOnClickListener(this);

    }

    /**
     * 自定义Adapter
     */
    ExpandableListAdapter adapter = new BaseExpandableListAdapter() {

        // Child rows only display information and react to no selection.
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are bare positions, so they are not declared stable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition,
                                 boolean isExpanded, View convertView, ViewGroup parent) {
            // convertView is ignored, and each call builds a fresh TextView.
            String groupName = group.get(groupPosition);
            TextView textView = getGenericView(groupName);
            textView.setBackgroundResource(R.drawable.bg_gree);
            return textView;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return group.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return group.get(groupPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return child.get(groupPosition).size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            View childView;
            System.out.println("groupPosition" + groupPosition);
            // Group 0 always renders the image, whatever childPosition is.
            if (groupPosition == 0) {
                childView = getImageView(R.drawable.adware_style_notification);
            } else {

                String childName = child.get(groupPosition).get(childPosition);
                childView = getGenericChildView(childName);
            }
            return childView;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The same childPosition yields the same id in every group. This matches hasStableIds
            // returning false.
            return childPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return child.get(groupPosition).get(childPosition);
        }

        // group方法列表
        public TextView getGenericView(String labelText) {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(ADDetailActivity.this);
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(10, 10, 10, 10);
            textView.setText(labelText);
            return textView;

        }

        public TextView getGenericChildView(String labelText) {
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(ADDetailActivity.this);
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(10, 10, 10, 10);
            // A leading dash sets child rows apart from group headers, so "x" shows as "- x".
            textView.setText("- " + labelText);
            return textView;
        }


        // Wraps the image in a full-width LinearLayout so the picture sits centered in the row
        // instead of stretching.
        public View getImageView(int resId) {
            LinearLayout ll = new LinearLayout(ADDetailActivity.this);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(lp);
            ll.setGravity(Gravity.CENTER);
            ImageView adImage = new ImageView(ADDetailActivity.this);
            AbsListView.LayoutParams lps = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            adImage.setLayoutParams(lps);
            adImage.setImageResource(R.drawable.adware_style_notification);
            ll.addView(adImage);
            return ll;
        }

    };

    @Override
    public void onClick(View v) {

        // Each branch changes the shared scan result first, then the badge, the stored preference
        // and the button label, so all four stay in agreement. commit writes the preference
        // synchronously.
        if (blocked) {
            blocked = false;
            setBlockStatus(packageName, blocked);
            adBlocked.setVisibility(View.INVISIBLE);
            getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE).edit().remove(packageName).commit();
            btnAdBlock.setText(getResources().getString(R.string.btn_adblock));
        } else {
            blocked = true;
            setBlockStatus(packageName, blocked);
            adBlocked.setVisibility(View.VISIBLE);
            // The stored value is the matching scan result's platform string, or an empty string
            // when no scan result has this package.
            getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE).edit()

                    .putString(packageName, getADplats(packageName))
                    .commit();
            btnAdBlock.setText(getResources().getString(R.string.btn_adblock_cancel));
        }
    }

    /**
     * Scans the shared scan results linearly and returns the platform string of the first entry
     * whose package name matches. It returns an empty string when the list holds no such entry.
     */
    public String getADplats(String packageName) {
        List<ADScanResult> tmp = Globals.getInstance().getAllscanreslt();
        for (ADScanResult adScanResult : tmp) {
            if (adScanResult.getPinfo().packageName.equals(packageName)) {
                return adScanResult.getAdplats();
            }
        }
        return "";
    }

    /**
     * 根据包名查询是否屏蔽广告
     */
    public boolean isADBlocked(String packageName) {
        // Scans in the same way as getADplats, returning the first match's blocked flag, or false
        // when the package was not in the scan results.
        List<ADScanResult> tmp = Globals.getInstance().getAllscanreslt();
        for (ADScanResult adScanResult : tmp) {
            if (adScanResult.getPinfo().packageName.equals(packageName)) {
                return adScanResult.isIsblocked();
            }
        }
        return false;
    }

    /**
     * Updates only the first matching entry, in place, so the change lives in the list held by
     * Globals rather than in this activity. It does nothing when no entry matches.
     */
    public void setBlockStatus(String packageName, boolean blocked) {
        List<ADScanResult> tmp = Globals.getInstance().getAllscanreslt();

        for (ADScanResult adScanResult : tmp) {
            if (adScanResult.getPinfo().packageName.equals(packageName)) {
                adScanResult.setIsblocked(blocked);
                break;
            }
        }
    }

}
