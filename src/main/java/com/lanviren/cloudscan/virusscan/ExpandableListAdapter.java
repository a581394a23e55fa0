/*
 * Backs the history ExpandableListView, where each group is one scan shown by title and formatted
 * time and its children are that scan's flagged apps. Groups come from a list of header maps.
 * Children come from a map keyed by each header's time string, so every lookup reads the group's
 * headertime first and then fetches the child list. Row labels and group colours are recomputed on
 * each view call from DBManager history queries, so notifyDataSetChanged is enough to show
 * database changes.
 */
package com.lanviren.cloudscan.virusscan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lanviren.cloudscan.R;
import com.lanviren.dh.myapplication.app.DBManager;
import com.lanviren.dh.myapplication.app.Util;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context _context;
    final String headerTitle = "headertitle";
    final String headerTime = "headertime";
    final String childTitle = "childtitle";
    final String childPath = "childpath";
    final String childAction = "childaction";
    final String action_del = "delete";
    final String action_uninstall = "uninstall";
    final String tag = "ExpandableListAdapter";
    /**
     * The headertime value doubles as the key into _listDataChild, so both collections must agree
     * on it.
     */
    private List<HashMap<String, String>> _listDataHeader; // header title and time per group
    // child data keyed by header time
    private HashMap<String, List<HashMap<String, String>>> _listDataChild;
    private DBManager mgr;

    public ExpandableListAdapter(Context context, List<HashMap<String, String>> listDataHeader,
                                 HashMap<String, List<HashMap<String, String>>> listDataChild) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listDataChild;
        // Every view call uses this DBManager to check whether an action was already carried out.
        mgr=new DBManager(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        String headtm = this._listDataHeader.get(groupPosition).get(headerTime);
        // Assumes the group has a child list. Groups without one report 0 children, so the list
        // does not request their children.
        return this._listDataChild.get(headtm).get(childPosititon);
    }

    public Object getChildren(int groupPosition) {
        String headtm = this._listDataHeader.get(groupPosition).get(headerTime);
        return this._listDataChild.get(headtm);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions and change when the data changes, which is why hasStableIds
        // returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, final ViewGroup parent) {
        final HashMap<String, String> childText = (HashMap<String, String>) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row keeps whatever the previous child set on it, so the title and action
            // label are rewritten on every call.
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);
        txtListChild.setText(childText.get(childTitle));

        TextView txtListChildAction = (TextView) convertView.findViewById(R.id.lblListItemAction);

        // childpath holds a package name for an installed app or a file path for an external APK,
        // as HistoryReport builds it.
        String packagename=childText.get(childPath);
        if(childText.get(childAction).equals(action_uninstall)) {
            // The second argument selects the action kind: 0 for uninstall, 1 for delete, matching
            // the updateHistory calls in HistoryReport. A non-zero result means the action was
            // already done, so the label switches to its finished form.
            if(mgr.queryHistoryRes(packagename,0)!=0) {
                convertView.setOnClickListener(null);
                txtListChildAction.setText(R.string.action_uninstalled);
            }
            else{
                txtListChildAction.setText(R.string.action_uninstall);
            }
        }else{
            if(mgr.queryHistoryRes(packagename,1)!=0){
                convertView.setOnClickListener(null);
                txtListChildAction.setText(R.string.action_deleted);
            }else{
                txtListChildAction.setText(R.string.action_delete);
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String headtm = this._listDataHeader.get(groupPosition).get(headerTime);
        // A group missing from the child map, such as a scan with no viruses, reports 0 children.
        return this._listDataChild.get(headtm) == null ? 0 : this._listDataChild.get(headtm).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("NewApi")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final HashMap<String, String> headerMap = (HashMap<String, String>) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        // Groups with no children, or whose queryHistoryGroup returns true, are white. Otherwise
        // the group gets the alert colour, unless the row already carries the selection colour set
        // by HistoryReport's group click listener.
        if(getChildrenCount(groupPosition)==0){
            convertView.setBackgroundColor(Color.WHITE);
        }else{
            String headtm = this._listDataHeader.get(groupPosition).get(headerTime);
            if(mgr.queryHistoryGroup(headtm)){
                convertView.setBackgroundColor(Color.WHITE);
            }else{
                int c=0;
                Drawable background = convertView.getBackground();
                if (background instanceof ColorDrawable)
                    c=((ColorDrawable)background).getColor();
                if(c!=_context.getResources().getColor(R.color.choose_group_color)) {
                    convertView.setBackgroundColor(_context.getResources().getColor(R.color.group_alert_color));
                }
            }
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerMap.get(headerTitle));

        TextView lblListHeadertm = (TextView) convertView
                .findViewById(R.id.lblListHeaderTime);
        // The header time is the decimal string of the scan time, so Long.decode parses it back
        // before Util.GetStringFromLong formats it for display.
        Long tm = Long.decode(headerMap.get(headerTime));
        lblListHeadertm.setText(Util.GetStringFromLong(tm));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group and child ids are positions, which shift when data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
