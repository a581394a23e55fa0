/*
 * Shows a pull-to-refresh grid of images found by keyword search, and opens BeautyPager for the
 * tapped image. Searches are sent as JSON requests {keyword, page} from three places: the handler
 * (initial load, or the fragment being shown), the pull-down gesture, and nothing else. Each
 * request runs in SearchTask off the UI thread. The response goes to handleSearchResult, which
 * fills mImages; the adapter and the click handler both index that list by position. mSearchKey
 * and mCurrentPage carry the current query and page between these paths.
 */
package com.cybetor.beauty;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.lanviren.cloudscan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BeautyFragment extends Fragment implements IFragmentClient {

    /**
     * Built in onCreateView and passed to every displayImage call, so the stub, empty and error
     * drawables stand in while an image loads or when it fails.
     */
    private DisplayImageOptions options;
    private List<String> mImageUrls = new ArrayList<String>();
    private ImageAdapter mAdapter;
    private PullToRefreshGridView mPullRefreshGridView;
    protected AbsListView mListView;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private TextView mSearch;
    private ProgressBar mProgress;

    /**
     * Each entry pairs an image link (first) with a uid (second); newly fetched entries are placed
     * ahead of the ones already held.
     */
    private List<Pair<String, String>> mImages = new ArrayList<Pair<String, String>>();
    /**
     * Sent as "page" in requests. It is replaced by the "page" value of each non-empty successful
     * response, and reset to 0 when the search word changes.
     */
    private int mCurrentPage = 0;
    /**
     * Last search word; incoming words are compared with it to decide whether to reset the page
     * and clear the list.
     */
    private String mSearchKey = "";

    /**
     * The default Handler constructor binds it to the looper of the thread that constructs the
     * fragment, so handleMessage runs on that thread.
     */
    private FragmentHandler mHandler = new FragmentHandler();

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.beauty_fragment, container, false);

        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        mSearch = (TextView) rootView.findViewById(R.id.tvsearch);
        mProgress = (ProgressBar) rootView.findViewById(R.id.search_wait);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof IFragment) {
                    IFragment f = (IFragment) getActivity();
                    f.onSearchClick();
                }
            }
        });

        mPullRefreshGridView = (PullToRefreshGridView) rootView.findViewById(R.id.pull_refresh_grid);
        mListView = mPullRefreshGridView.getRefreshableView();

        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap memory
        // for the grid.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        mAdapter = new ImageAdapter();
        mListView.setAdapter(mAdapter);
        // With these flags, images keep loading during a slow scroll but loading pauses during a
        // fling.
        mListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true));

        for (int i = 0; i < Constants.IMAGES.length; i++) {
            mImageUrls.add(Constants.IMAGES[i]);
        }

        mAdapter.notifyDataSetChanged();

        // Only the pull-down gesture is enabled, so onPullDownToRefresh is the gesture path that
        // starts a request.
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Re-requests the current keyword and page. onRefreshComplete is called from
                // SearchTask.onPostExecute, so the refresh indicator stays visible until the
                // response arrives.
                try {
                    JSONObject request = new JSONObject();
                    request.put("keyword", mSearchKey);
                    request.put("page", mCurrentPage);
                    new SearchTask().execute(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Ends the indicator at once, since no request is made for this direction.
                mPullRefreshGridView.onRefreshComplete();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startImagePagerActivity(position);
            }
        });

        // Message 1 starts the initial search with an empty keyword and page 0.
        mHandler.sendEmptyMessage(1);

        return rootView;
    }

    /**
     * position indexes mImages directly, which matches the adapter because its count is
     * mImages.size(). The uid (second), not the image link, is passed as the extra.
     */
    private void startImagePagerActivity(int position) {
        Intent intent = new Intent(getActivity(), BeautyPager.class);
        String uid = mImages.get(position).second;
        intent.putExtra("com.cybetor.beautyshow.profile", uid);
        startActivity(intent);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the fragment becomes visible, the host's "searchword" bundle value is sent to the
        // handler as message 0, so the grid follows the latest search.
        if (hidden == false) {
            if (getActivity() instanceof IFragment) {
                IFragment f = (IFragment) getActivity();
                String search = (String) f.getBundleData("searchword");

                Message message = new Message();
                message.what = 0;
                message.obj = search;
                mHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void beforeHide(Object o) {
    }

    @Override
    public void afterShow(Object o) {
        // obj stays null, so handler case 0 treats this as a changed search. The page is reset,
        // the list is cleared, the label is set to null and no request is sent.
        Message message = new Message();
        message.what = 0;
        mHandler.sendMessage(message);
    }

    private class FragmentHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case 0:
                        // Example: with mSearchKey "cat" and obj "dog", the page goes to 0, the
                        // list is cleared and {keyword:"dog", page:0} is requested. If obj is
                        // "cat" again, the page and list are kept and the current page is
                        // requested. A null or empty word only hides the progress bar.
                        mProgress.setVisibility(View.VISIBLE);

                        String search = (String) message.obj;
                        if (search == null || !search.equals(mSearchKey)) {
                            // renew search.
                            mCurrentPage = 0;

                            mImages.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        mSearchKey = search;
                        mSearch.setText(mSearchKey);
                        if (mSearchKey != null && !"".equals(mSearchKey)) {
                            JSONObject request = new JSONObject();
                            request.put("keyword", mSearchKey);
                            request.put("page", mCurrentPage);

                            new SearchTask().execute(request);
                        } else {
                            mProgress.setVisibility(View.GONE);
                        }
                        break;
                    // Initial load. It sends an empty keyword without touching mSearchKey or
                    // mCurrentPage, and does not show the progress bar.
                    case 1: {
                        JSONObject request = new JSONObject();
                        request.put("keyword", "");
                        request.put("page", 0);

                        new SearchTask().execute(request);
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Positions map straight onto mImages. getView and the click handler read mImages themselves
     * rather than going through getItem.
     */
    public class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled views. The root of item_grid_image must be an ImageView for the
            // casts here and below to hold.
            View view = convertView;
            if (view == null) {
                view = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
            }

            ImageView imageView = (ImageView) view;

            imageLoader.displayImage(mImages.get(position).first, imageView, options);

            return imageView;
        }
    }


    /**
     * Sends one request off the UI thread. Then, on the UI thread, it hides the progress bar,
     * merges the results and ends the pull-to-refresh indicator.
     */
    private class SearchTask extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // Only params[0] is sent; handleSearchResult treats a null return as "not found".
            return WebService.Post(WebService.SEARCH_URL, params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            mProgress.setVisibility(View.GONE);
            handleSearchResult(jsonObject);

            mPullRefreshGridView.onRefreshComplete();
        }
    }

    /**
     * Accepts a response only when "ret" is the string 10000. Other codes or a missing "ret" are
     * dropped silently, while a null response or an empty "result" array shows the not-found
     * toast. JSON errors are printed and leave mImages as it was.
     */
    private void handleSearchResult(JSONObject jsonObject) {
        try {
            if (jsonObject == null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.beauty_not_found), Toast.LENGTH_SHORT).show();
            } else {
                if (jsonObject.has("ret")) {
                    if ("10000".equals(jsonObject.getString("ret"))) {
                        List<Pair<String, String>> retList = new ArrayList<Pair<String, String>>();
                        JSONArray array = jsonObject.getJSONArray("result");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject c = array.getJSONObject(i);
                            String img = c.getString("link");
                            String uid = c.getString("uid");
                            retList.add(Pair.create(img, uid));
                        }

                        // Example: with mImages [A,B] and result [C,D], retList becomes [C,D,A,B],
                        // so newer results appear first. mCurrentPage then takes the response's
                        // "page".
                        if (array.length() > 0) {
                            retList.addAll(mImages);
                            mImages.clear();
                            mImages.addAll(retList);
                            mAdapter.notifyDataSetChanged();

                            mCurrentPage = jsonObject.getInt("page");
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.beauty_not_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
