package com.cybetor.beauty;

import android.widget.AbsListView;

/**
 * Base of the screens that show their images in a list or grid.
 */
public abstract class AbsListViewBaseActivity extends BaseActivity {

    protected AbsListView listView;
}
