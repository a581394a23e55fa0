/*
 * Gives its tab an empty FrameLayout built in code, so the tab shows nothing; no layout resource
 * is inflated and the container is not used.
 */
package com.cybetor.beauty;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tab 1 of FragmentMain.
 */
public class ProductFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }
}
