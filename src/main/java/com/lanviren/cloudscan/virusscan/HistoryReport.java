/*
 * Lists past scan results grouped by scan, loaded once in onCreate from DBManager, and lets the
 * user act on each flagged app. Installed packages go to the system uninstall screen, and external
 * APK files are deleted after a confirm dialog. Each outcome is written back with updateHistory,
 * which ExpandableListAdapter reads to relabel rows. An uninstall finishes outside this activity,
 * so it keeps the pending package and its label view, and a runtime receiver completes the update
 * when the removal broadcast arrives. When there are no results, an empty layout is shown and the
 * list stays null.
 */
package com.lanviren.cloudscan.virusscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanviren.cloudscan.R;
import com.lanviren.dh.myapplication.app.DBManager;
import com.lanviren.dh.myapplication.app.SCResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryReport extends Activity {
    private PackageRemovedReceiver packageRemovedReceiver;
    private DBManager mgr;
    /**
     * Results are keyed by a Long that prepareListData also uses as the child-map key for each
     * group.
     */
    private Map<Long,ArrayList<SCResult>> mRes;
    private Context ctx;
    final String tag="HistoryReport";
    ExpandableListAdapter listAdapter;
    ExpandableListView expListView=null;
    List<HashMap<String,String>> listDataHeader;
    HashMap<String, List<HashMap<String,String>>> listDataChild;
    final String headerTitle = "headertitle";
    final String headerTime = "headertime";
    final String childTitle = "childtitle";
    final String childPath = "childpath";
    final String childAction = "childaction";
    final String action_del = "delete";
    final String action_uninstall = "uninstall";
    /**
     * Label of the row whose uninstall is pending. It is set together with uninstall_package when
     * an uninstall starts.
     */
    private TextView actiontx=null;
    private String uninstall_package;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx=this;
        mgr=new DBManager(this);
        mRes=mgr.queryAllRes();
        // With no results expListView stays null, which onStart checks before expanding.
        if(mRes.size()==0) {
            setContentView(R.layout.no_history_report);
        }else {
            setContentView(R.layout.history_report);
            expListView = (ExpandableListView) findViewById(R.id.lvExp);
            prepareListData();
            listAdapter = new ExpandableListAdapter(this,listDataHeader,listDataChild);
            expListView.setAdapter(listAdapter);

            // lastView tracks the highlighted group so the previous one can be reset to white.
            // Returning false lets the list still expand or collapse the group.
            expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                View lastView=null;
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    if(lastView!=null)
                        lastView.setBackgroundColor(Color.WHITE);
                    v.setBackgroundColor(ctx.getResources().getColor(R.color.choose_group_color));
                    lastView = v;
                    return false;
                }
            });

            expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                }
            });

            expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                }
            });

            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition,
                                            int childPosition, long id) {
                    // Child data is found the same way as in the adapter: the group's header time
                    // first, then the position in that group's list.
                    String headtm = listDataHeader.get(groupPosition).get(headerTime);
                    final HashMap<String, String> childData=listDataChild.get(headtm).get(childPosition);
                    if(childData!=null) {
                        if (childData.get(childAction).equals(action_uninstall)) {
                            uninstall_package=childData.get(childPath);
                            // The package: URI names the app for the system uninstall screen. The
                            // new-task flag is needed because the activity is started from the
                            // application context rather than from this activity.
                            Uri packageUri = Uri.parse("package:"+ childData.get(childPath));
                            Intent deleteIntent = new Intent();
                            deleteIntent.setAction(Intent.ACTION_DELETE);
                            deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            deleteIntent.setData(packageUri);
                            getApplicationContext().startActivity(deleteIntent);
                            // Kept so PackageRemovedReceiver can relabel this row once the removal
                            // broadcast confirms the uninstall. If the user cancels the system
                            // screen, no broadcast comes and the label stays as it was.
                            actiontx = (TextView)v.findViewById(R.id.lblListItemAction);
                        } else {
                            final File delfile = new File(childData.get(childPath));
                            // The dialog is offered only for a regular file that still exists;
                            // otherwise the click does nothing.
                            if(delfile.exists() && delfile.isFile()) {
                                new AlertDialog.Builder(HistoryReport.this)
                                        .setTitle(R.string.action_delete)
                                        .setMessage(R.string.action_del_ensure)
                                        .setPositiveButton(R.string.action_ensure, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                StatService.onEvent(ctx, "delete_event", getResources().getString(R.string.bd_del_event), 1);
                                                // History is marked with (path, 1, 1) only when the
                                                // delete succeeds. A failed delete leaves the row
                                                // and the database unchanged.
                                                if (delfile.delete()) {
                                                    Log.i(tag, "delete apk:" + childData.get(childPath));
                                                    mgr.updateHistory(childData.get(childPath), 1, 1);
                                                    listAdapter.notifyDataSetChanged();
                                                    ((TextView) v.findViewById(R.id.lblListItemAction)).setText(R.string.action_deleted);
                                                    Toast.makeText(ctx,R.string.action_del_success,3).show();
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .create().show();
                            }
                        }
                    }
                    // Returning true marks the child click as handled.
                    return  true;
                }
            });

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Expands the first group in list order on every start.
        if(expListView!=null)
            expListView.expandGroup(0);
        // register only once; it is unregistered in onDestroy
        if (packageRemovedReceiver == null) {
            packageRemovedReceiver = new PackageRemovedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // The package data scheme is required because package broadcasts carry a package: URI,
            // and a filter without that scheme would not match them.
            filter.addDataScheme("package");
            registerReceiver(packageRemovedReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering only when a receiver was created avoids the IllegalArgumentException that
        // unregisterReceiver throws for an unknown receiver.
        if (packageRemovedReceiver != null)
            this.unregisterReceiver(packageRemovedReceiver);
        super.onDestroy();
    }

    /**
     * Builds the adapter data from mRes: one header per entry from the first result's scan time
     * and virus total, plus one child per result only when that total is above zero. Headers
     * follow the key order of mRes. Children are stored under String.valueOf(mkey), but the
     * adapter looks them up by header time, so a group shows children only when its key equals the
     * first result's scan_time.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<HashMap<String,String>>();
        listDataChild = new HashMap<String, List<HashMap<String, String>>>();

        List<HashMap<String,String>> mData=new ArrayList<HashMap<String, String>>();
        for (Long mkey:mRes.keySet()) {
            ArrayList<SCResult> msc=mRes.get(mkey);
            String mheadtm=String.valueOf(msc.get(0).scan_time);
            // The virus total fills the format placeholder in historyreport_title.
            String mheadtxt=String.format(getResources().getString(R.string.historyreport_title),msc.get(0).virus_total);
            HashMap<String,String> mheader=new HashMap<String, String>();
            mheader.put(headerTitle,mheadtxt);
            mheader.put(headerTime,mheadtm);
            listDataHeader.add(mheader);
            if(msc.get(0).virus_total>0) {
                for (int i = 0; i < msc.size(); i++) {
                    HashMap<String,String> mchild=new HashMap<String, String>();
                    String title=msc.get(i).apk_name;
                    if (msc.get(i).is_extern == 1) {
                        // For external APKs package_name holds a file path, so the title becomes
                        // its last segment: /sdcard/dl/x.apk gives x.apk. A path with no slash, or
                        // with one only at index 0, keeps apk_name.
                        int la = msc.get(i).package_name.lastIndexOf('/');
                        if (la > 0)
                            title = msc.get(i).package_name.substring(la + 1);
                    }
                    mchild.put(childTitle, title);
                    // External files are offered deletion and installed apps uninstallation;
                    // childpath carries the path or package name to act on.
                    mchild.put(childAction, msc.get(i).is_extern == 1 ? action_del : action_uninstall);
                    mchild.put(childPath, msc.get(i).package_name);
                    mData.add(mchild);
                }
                // A copy is stored because mData is cleared and reused for the next group.
                listDataChild.put(String.valueOf(mkey), new ArrayList<HashMap<String,String>>(mData));
                mData.clear();
            }
        }
    }

    /**
     * Reacts only to the removal of the pending uninstall. On a match it relabels the saved row,
     * refreshes the adapter, records (package, 0, 1) in history and logs a StatService event;
     * other removals are ignored.
     */
    private class PackageRemovedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
                String packageName = intent.getData().getSchemeSpecificPart();
                // actiontx is only ever set together with uninstall_package, so the null check
                // also guards the equals call.
                if(actiontx!=null && uninstall_package.equals(packageName)) {
                    actiontx.setText(R.string.action_uninstalled);
                    listAdapter.notifyDataSetChanged();
                    mgr.updateHistory(packageName,0,1);
                    StatService.onEvent(ctx, "uninstall_event", getResources().getString(R.string.bd_uninstall_event), 1);
                }
            }
        }
    }
}
