/*
 * Shows one profile's images in a swipeable pager, with its info text above, and fetches both from
 * a web service. onCreate reads the profile id and start position and binds the adapter to the
 * shared imageUrls list. It then posts what 0 and what 1 to RefreshHandler, which start LoadTask
 * for a page of image links and InfoTask for the text. Each load reply is appended to imageUrls
 * before the adapter is notified. As pages near the end are built, instantiateItem posts another
 * 0, and mLoading, set in the handler and cleared in LoadTask, keeps one load out at a time.
 */
package com.cybetor.beauty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lanviren.cloudscan.R;
import com.lanviren.cloudscan.virusscan.BaiduActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeautyPager extends BaseActivity {
	/**
	 * Profile id from the PROFILE extra; sent as "uid" in both requests and also used to build the
	 * contact link.
	 */
	private String mUid;
	/**
	 * The same list object the adapter holds, so appending here and calling notifyDataSetChanged
	 * is how new images reach the pager.
	 */
	private List<String> imageUrls = new ArrayList<String>();

	/**
	 * Page number sent with the next load; starts at 0 and is then replaced by the "page" value of
	 * each successful reply, so the server decides which page comes next.
	 */
	private int mCurrentPage = 0;

	/** A load request is out; the pages built meanwhile post none, so no page is asked twice. */
	private boolean mLoading = false;
	
	private ViewPager pager;

	private TextView mInfo;
	private TextView mTag;
	private TextView mContact;
	
	private ImagePagerAdapter mAdapter;

	DisplayImageOptions options;
	
	private RefreshHandler mHandler = new RefreshHandler();
	
	private static final String STATE_POSITION = "STATE_POSITION";

	/**
	 * Posts its single JSON argument to INFO_URL off the UI thread and hands the reply, possibly
	 * null, to handleInfoResult on the UI thread.
	 */
	private class InfoTask extends AsyncTask<JSONObject, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			return WebService.Post(WebService.INFO_URL, params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			handleInfoResult(result);
		}
	}

	private class LoadTask extends AsyncTask<JSONObject, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			return WebService.Post(WebService.SHOWS_URL, params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Cleared before the reply is handled, so even a null or malformed reply lets the next
			// load request go out.
			mLoading = false;
			handleLoadResult(result);
		}
	}	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);

		Bundle bundle = getIntent().getExtras();

		mUid = bundle.getString(Constants.Extra.PROFILE);
		int pagerPosition = bundle.getInt(Constants.Extra.IMAGE_POSITION, 0);
		// After recreation the saved position wins over the one from the intent.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		// Placeholders for empty and failed loads, disk caching, exact scaling, 2-byte RGB_565
		// bitmaps and a 300 ms fade-in.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();

		mInfo = (TextView)findViewById(R.id.beauty_info);
		mTag = (TextView)findViewById(R.id.beauty_tag);
		
		mContact = (TextView)findViewById(R.id.beauty_contact);
		mContact.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String url = "http://" + mUid;

				Intent intent = new Intent(v.getContext(), BaiduActivity.class);
				intent.setData(Uri.parse(url));
				BeautyPager.this.startActivity(intent);				
			}});
		
		pager = (ViewPager) findViewById(R.id.pager);
		
		mAdapter = new ImagePagerAdapter(imageUrls);
		pager.setAdapter(mAdapter);
		// The list is still empty here; images only arrive with the first load reply.
		pager.setCurrentItem(pagerPosition);
		
		// Both requests start when the looper handles these messages, after onCreate has returned.
		mHandler.sendEmptyMessage(0);
		mHandler.sendEmptyMessage(1);		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	/**
	 * A null reply shows the not-found toast; only ret "10000" changes the views. Since "loc" is
	 * read before either setText, a reply missing "info", "tag" or "loc" throws, gets logged, and
	 * leaves both views unchanged.
	 */
	private void handleInfoResult(JSONObject obj) {
		try {
			if (obj == null) {
				Toast.makeText(this, 
						this.getResources().getString(R.string.beauty_not_found),
						Toast.LENGTH_SHORT).show();						
			} else {
				if (obj.has("ret")) {
					String ret = obj.getString("ret");
					if ("10000".equals(ret)) {
						String info = obj.getString("info");
						String tag = obj.getString("tag");
						obj.getString("loc");
						mInfo.setText(info);
						mTag.setText(tag);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleLoadResult(JSONObject obj) {
		try {
			if (obj == null) {
				Toast.makeText(this, 
						this.getResources().getString(R.string.beauty_not_found),
						Toast.LENGTH_SHORT).show();						
			} else {
				if (obj.has("ret")) {
					String ret = obj.getString("ret");
					if ("10000".equals(ret)) {
						// Links are gathered here first, so a bad entry throws before anything is
						// appended and none of that page is added.
						List<String> retList = new ArrayList<String>();
						JSONArray result = obj.getJSONArray("result");
						for(int index = 0;index < result.length();index++) {
							JSONObject dats = result.getJSONObject(index);
							String img = dats.getString("link");
									
							retList.add(img);
						}
						
						// An empty page appends nothing and skips the notify, yet still advances
						// mCurrentPage below. With 5 links, imageUrls grows by 5 and getCount by
						// 5.
						if (result.length() > 0) { 
							imageUrls.addAll(retList);
							mAdapter.notifyDataSetChanged();
						}
						
						 // Read after the append, so a reply without "page" still adds its images
						 // but keeps the old page number.
						 mCurrentPage = obj.getInt("page");
						 
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * getCount reads the shared list, so it grows as handleLoadResult appends and calls
	 * notifyDataSetChanged.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private List<String> images;
		private LayoutInflater inflater;

		ImagePagerAdapter(List<String> images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Request the next page when nearing the end of the loaded images
			if (position >= images.size()-3) {
				// Every page built within the last three positions posts a load. With 10 images,
				// positions 7, 8 and 9 each post one; while a load is out the handler drops them.
				mHandler.sendEmptyMessage(0);
			}
			
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			// The listener shows this page's spinner when loading starts and hides it on
			// completion or failure, with a toast naming the failure type.
			imageLoader.displayImage(images.get(position), imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Toast.makeText(BeautyPager.this, message,
									Toast.LENGTH_SHORT).show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved here; the activity keeps the current position itself in
			// onSaveInstanceState.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	
	/**
	 * What 0 loads the next image page, unless one is loading, and what 1 loads the profile info.
	 * Other values are ignored. Errors building the parameters are only logged.
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Catches the JSONException that put can throw; the request is then not sent.
			try {
				
				switch(msg.what) {
				case 0: {
					if (mLoading) {
						break;
					}
					// Set before the task starts; it is only cleared in LoadTask.onPostExecute.
					mLoading = true;
					JSONObject parameters = new JSONObject();
					
					parameters.put("uid", BeautyPager.this.mUid);
					// Read now; it changes only when a reply is handled, so the next request asks
					// for whatever page that reply named.
					parameters.put("page", BeautyPager.this.mCurrentPage);
		 			new LoadTask().execute(parameters);				
				} break;				
				case 1: {
					JSONObject parameters = new JSONObject();
					parameters.put("uid", BeautyPager.this.mUid);
					new InfoTask().execute(parameters);
				} break;
				default: break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
}
