/*
 * Supplies a bitmap list to an AdapterView or Spinner, making one ImageView per position. The list
 * is kept by reference, so changes made to it appear after notifyDataSetChanged.
 */
package com.lanviren.cloudscan.virusscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter implements SpinnerAdapter {
    private Context context;
    private ArrayList<Bitmap> icons;

    public ImageAdapter(Context c, ArrayList<Bitmap> iconList) {
        context = c;
        icons = iconList;
    }
    @Override
    public int getCount() {
        return icons.size();
    }
    @Override
    public Object getItem(int position) {
        // Items are exposed only as views; a caller that needs a bitmap must read the list it
        // passed in.
        return null;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh ImageView is created on each call; convertView is not reused.
        ImageView imageview = new ImageView(context);
        imageview.setImageBitmap(icons.get(position));
        return imageview;
    }
}
