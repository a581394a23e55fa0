/*
 * Shows a pull-to-refresh grid of image URLs for one category and opens a pager at the tapped
 * image. On creation it reads up to 20 stored rows for the category from the content provider, and
 * falls back to Constants.IMAGES when there are none. Each pull runs RefreshTask. In the
 * background it first asks the provider for rows newer or older than the known seq range; if that
 * yields nothing, it posts a JSON request to the server and saves the reply through bulkInsert.
 * Back on the main thread the new URLs are merged into imageUrls, and mMinSeq and mMaxSeq, the
 * lowest and highest seq seen, steer every later query.
 */
package com.cybetor.beauty;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lanviren.cloudscan.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImageGridActivity extends AbsListViewBaseActivity {

    /**
     * Display settings shared by every grid cell; they are built in onCreate before the adapter is
     * created, so getView never sees them null.
     */
    private DisplayImageOptions options;
    private final String URL = "http://images.example:5000/images";
    /**
     * Sentinel upper bound: mMinSeq starts here so any real seq replaces it, and mMinSeq < MAX_NUM
     * means at least one seq is known.
     */
    private final int MAX_NUM = 1000000;
    private int mCatagory;
    /**
     * Backing list for the adapter and the pager. handleRefreshCompleted can replace it rather
     * than mutate it, so readers must use the field each time. Every list assigned here is an
     * ArrayList, which the cast in startImagePagerActivity depends on.
     */
    private List<String>    imageUrls = new ArrayList<String>();
    private PullToRefreshGridView mPullRefreshGridView;
    private ImageAdapter mAdapter;

    /**
     * Seq window of the loaded images, where 0 and MAX_NUM mean nothing is known yet. Example:
     * rows with seq 7, 12 and 9 leave mMinSeq 7 and mMaxSeq 12.
     */
    private int mMinSeq = MAX_NUM;
    private int mMaxSeq = 0;
    /**
     * True while the grid shows the Constants.IMAGES placeholders; the first non-empty refresh
     * then replaces the list instead of merging into it.
     */
    private boolean mDefault = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image_grid);
        // Category id from the launching Intent; it filters provider queries on the ctg column and
        // is sent to the server as catg.
        mCatagory = getIntent().getExtras().getInt("catagory");

        // Synchronous provider read; it returns null when no rows exist, which selects the
        // placeholder branch.
        List<Pair<String,Integer>> urls = loadLatestImg(mCatagory);
        if (urls == null || urls.size() == 0) {
            for(int index = 0; index < Constants.IMAGES.length; index++) {
                imageUrls.add (Constants.IMAGES[index]);
            }
        } else {
            mDefault = false;
            for(int index = 0; index < urls.size(); index++) {
                Pair<String,Integer>    item = urls.get(index);
                String                  url  = item.first;
                imageUrls.add(url);
                
                // The seq bounds collected here decide whether the first pull can be answered from
                // local storage.
                int seq = item.second;
                if(mMinSeq > seq) {
                    mMinSeq = seq;
                }
                if(mMaxSeq < seq) {
                    mMaxSeq = seq;
                }
            }
        }
        
        // Stub, empty and error drawables cover loading, an empty URI and failure; RGB_565 uses 2
        // bytes per pixel instead of 4 and has no alpha.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
        listView = mPullRefreshGridView.getRefreshableView();
        // Pull down asks for newer images (direct 1) and pull up for older ones (direct -1); the
        // category goes along as the second task parameter.
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                Log.i("PULL", "pull down");
                Integer[]   argv = new Integer[]{ 1, mCatagory };
                new RefreshTask().execute(argv);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                Log.i("PULL", "pull up");
                Integer[]   argv = new Integer[]{ -1, mCatagory };
                new RefreshTask().execute(argv);
            }
        });

        listView = (GridView) findViewById(R.id.gridview);
        mAdapter = new ImageAdapter();
        ((GridView) listView).setAdapter(mAdapter);
        
        // The grid position is also the index into imageUrls, so it is passed straight to the
        // pager as the start image.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startImagePagerActivity(position);
            }
        });
    }

    private void startImagePagerActivity(int position) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putStringArrayListExtra("com.cybetor.beautyshow.IMAGES", (ArrayList<String>) imageUrls);
        intent.putExtra("com.cybetor.beautyshow.IMAGE_POSITION", position);
        startActivity(intent);
    }
    
    
    /**
     * Returns up to 20 rows of the category, highest seq first, or null when none were read; LIMIT
     * 20 is appended to the sort order string.
     */
    public List<Pair<String,Integer>> loadLatestImg(int catg) {
        Cursor  c = null;
        List<Pair<String,Integer>> result = null;

        try {
            ContentResolver cr = getContentResolver();
            result = new ArrayList<Pair<String,Integer>>();
            
            String[]    argv = new String[]{ "" + catg };
            c = cr.query(Provider.BeautyImage.CONTENT_URI, null, "ctg=?", argv, "seq desc LIMIT 20");
            // A null cursor makes moveToNext throw; the catch then leaves result empty, and the
            // size check below turns that into null.
            while(c.moveToNext()) {
                String  url = c.getString(c.getColumnIndex("url"));
                int     seq = c.getInt(c.getColumnIndex("seq"));
                Pair<String,Integer> pair =  Pair.create(url, seq);
                result.add(pair);
            }
           
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        if(c != null) {
            c.close();
        }
        
        // Empty is reported as null; onCreate treats null and empty the same.
        if(result.size() == 0) {
            result = null;
        }
        return  result;
    }
    
    
    
    /**
     * Runs on the main thread after RefreshTask. A pull down (direct 1) puts the new URLs in
     * front, a pull up (-1) appends them, and while placeholders are shown the list is replaced.
     * Example: imageUrls [A, B] and a pull down returning [C] give [C, A, B]; a pull up returning
     * [C] gives [A, B, C].
     */
    private void handleRefreshCompleted(int direct, List<Pair<String,Integer>> urls) {
        try {
            // A null urls (failed refresh) throws here into the catch and leaves the grid
            // unchanged; an empty list also changes nothing.
            if(urls.size() > 0) {
                List<String> temp = new ArrayList<String>();
                for(int index = 0; index < urls.size(); index++) {
                    Pair<String,Integer>    item = urls.get(index);
                    String                  url  = item.first;
                    temp.add(url);
                    
                    int seq = item.second;
                    if(mMinSeq > seq) {
                        mMinSeq = seq;
                    }
                    if(mMaxSeq < seq) {
                        mMaxSeq = seq;
                    }
                }

                if(direct == 1 && mDefault == false) {
                    temp.addAll(imageUrls);
                    imageUrls = temp;
                } else if(direct == -1 && mDefault == false) {
                    imageUrls.addAll(temp);
                } else {
                    imageUrls = temp;
                }
                
                // Cleared only after a non-empty merge, so the placeholders are replaced by the
                // first real data and never merged with it.
                mDefault = false;
                mAdapter.notifyDataSetChanged();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        // Outside the try, so the pull indicator is reset whether the refresh succeeded, failed or
        // returned nothing.
        mPullRefreshGridView.onRefreshComplete();
    }
    
    /**
     * Runs on the RefreshTask worker thread and reads seq bounds that are written on the main
     * thread. Stored rows are tried first, and the server is asked only when they yield nothing.
     * Any exception returns null.
     */
    private List<Pair<String,Integer>> refreshImageURLS(int direct, int catagory) {
        List<Pair<String,Integer>> result = null;
        try {
            // Local lookup needs a known seq window; before any data is loaded both sentinels are
            // still in place, so this is skipped.
            if(mMaxSeq > 0 && mMinSeq < MAX_NUM) {
                if(direct == 1) {
                    result = getLocalImagesURL(1, catagory, mMaxSeq);
                } else if(direct == -1) {
                    result = getLocalImagesURL(-1, catagory, mMinSeq);
                }
            } 
            
            if(result == null || result.size() <= 0) {
                // With no known seq (mMaxSeq 0) the server gets direct 0 and idx 0. Otherwise idx
                // is the newest seq for a pull down or the oldest for a pull up; a window of
                // 40..60 sends idx 60 or 40.
                JSONObject  request = new JSONObject();
                if(mMaxSeq == 0) {
                    request.put("direct", 0);
                    request.put("catg",   catagory);
                    request.put("idx",    0);
                } else if(direct == 1 && mMaxSeq > 0) {
                    request.put("direct", 1);
                    request.put("catg",   catagory);
                    request.put("idx",    mMaxSeq);
                } else if(direct == -1 && mMinSeq < MAX_NUM) {
                    request.put("direct", -1);
                    request.put("catg",   catagory);
                    request.put("idx",    mMinSeq);
                }
    
                JSONObject ret = post(URL, request);
                // Rows are taken only when ret is the string "10000"; otherwise result stays as it
                // was, either null or the empty local list.
                if (ret != null && ret.has("ret") && "10000".equals(ret.getString("ret"))) {
                    ContentResolver cr = getContentResolver();
                    result = new ArrayList<Pair<String,Integer>>();
                    
                    JSONArray    array = ret.getJSONArray("result");
                    int          len   = array.length();
                    
                    // One ContentValues per returned item, written in a single bulkInsert so later
                    // pulls in the same range can be answered from the provider.
                    ContentValues[] arrayValues = new ContentValues[len];
                    
                    for(int index = 0; index < len; index++) {
                        JSONObject  obj   = array.getJSONObject(index);
                        String      url   = obj.getString("url");
                        int         seq   = obj.getInt("seq");
                      
                        Pair<String,Integer> pair =  Pair.create(url, seq);
                        result.add(pair);
    
                        arrayValues[index] = new ContentValues();
                        arrayValues[index].put("url", url);
                        // Tagged with the requested category so the ctg filter finds these rows
                        // again.
                        arrayValues[index].put("ctg", catagory);
                        arrayValues[index].put("seq", seq);
                    }
                    
                    cr.bulkInsert(Provider.BeautyImage.CONTENT_URI, arrayValues);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            result = null;
        } 
        return result;
    }
    
    //to call the url
    private JSONObject  post(String url, JSONObject param) {
        // Sends param as a UTF-8 JSON body and returns the parsed reply. It returns null for a
        // non-200 status, a body that is not JSON or any I/O failure. A new client is made per
        // call, and its connection manager is shut down in finally.
        HttpClient      client   = new DefaultHttpClient ();
        HttpPost        post     = new HttpPost(url);
        JSONObject      response = null;
        try {
            StringEntity    se = new StringEntity(param.toString(), "UTF-8");
            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            
            HttpResponse res = client.execute(post);
            if(res.getStatusLine().getStatusCode() == 200) {
                HttpEntity  entity = res.getEntity();
                response = new JSONObject(EntityUtils.toString(entity));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            client.getConnectionManager().shutdown();
        }
        return response;
    }
    
    /**
     * Reads up to 20 stored rows of catg with seq above the given seq (direct 1) or below it (any
     * other direct), highest seq first. Unlike loadLatestImg it returns an empty list, not null,
     * when nothing matches.
     */
    private List<Pair<String,Integer>> getLocalImagesURL(int direct, int catg, int seq) {
        List<Pair<String,Integer>> result = null;
        Cursor  c = null;
        try {
            ContentResolver cr = getContentResolver();
            result = new ArrayList<Pair<String,Integer>>();
            
            String[] argv = new String[]{ "" + catg, "" + seq };
            String   where = null;
            if(direct == 1) {
                where = "ctg=? and seq>?";
            } else {
                where = "ctg=? and seq<?";
            }
            
            c = cr.query(Provider.BeautyImage.CONTENT_URI, null, where, argv,"seq desc limit 20");
            while(c.moveToNext()) {
                String  url = c.getString(c.getColumnIndex("url"));
                int    rowSeq = c.getInt(c.getColumnIndex("seq"));
                Pair<String,Integer> pair =  Pair.create(url, rowSeq);
                result.add(pair);
            }
           
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        if(c != null) {
            c.close();
        }
        
        return  result;
    }
    
    /**
     * Carries one refresh with params {direct, category}. mDirect is saved in doInBackground so
     * that onPostExecute, which AsyncTask runs afterwards on the main thread, knows how to merge.
     */
    private class RefreshTask extends AsyncTask<Integer, Void, List<Pair<String,Integer>>> {
        private int mDirect = 0;
        @Override
        protected List<Pair<String,Integer>>  doInBackground(Integer... params) {
            int direct     = params[0];
            int catagory   = params[1];
            mDirect        = direct;
            return  refreshImageURLS(direct, catagory);
        }

        @Override
        protected void onPostExecute(List<Pair<String,Integer>>  result) {
            super.onPostExecute(result);
            handleRefreshCompleted(mDirect, result);
        }
    }

    /**
     * Reads imageUrls on every call, so a reassigned list is picked up on the next
     * notifyDataSetChanged.
     */
    public class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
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
            ImageView imageView;
            // Reuses the recycled cell when the grid offers one and inflates only for new cells.
            if (convertView == null) {
                imageView = (ImageView) getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
            } else {
                imageView = (ImageView) convertView;
            }
            // The inherited imageLoader fills the cell with the shared options; a recycled
            // ImageView is simply given the URL for its new position.
            imageLoader.displayImage(imageUrls.get(position), imageView, options);
            return imageView;
        }
        
    }
}
