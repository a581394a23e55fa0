/*
 * Hosts three fragments in one container and switches them with a two-button tab bar. All three
 * are added once in initViews with only the beauty one shown; later transactions just hide and
 * show, so each keeps its state. mCurrentTab is the highlighted tab, 0 or 1, while
 * mCurrentSelected is the fragment actually visible, which is 2 when search covers tab 0.
 * Fragments call back through IFragment: onSearchClick swaps in search, and onActionSearch or back
 * swaps beauty back, with the keywords kept for getBundleData.
 */
package com.cybetor.beauty;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.lanviren.cloudscan.R;

import java.util.HashMap;
import java.util.Map;

public class FragmentMain extends BaseActivity implements View.OnClickListener,IFragment {
	private ImageButton mBeauty;
	private ImageButton mProduct;
	private int mCurrentSelected = -1;
	/**
	 * -1 means no tab yet, so the first setTabSelection skips the hide step.
	 */
	private int mCurrentTab = -1;
	private FragmentManager mManager;
	private Fragment mBeautyFragment;
	private Fragment mProductFragment;
	
	/**
	 * Values handed to fragments through getBundleData; only "searchword" is stored, overwritten
	 * by each search.
	 */
	private Map<String,Object> mBundle = new HashMap<String,Object>();
	/**
	 * Keys 0, 1 and 2 give the beauty, product and search fragments.
	 */
	private Map<Integer,Fragment> mFragmentMap = new HashMap<Integer,Fragment>();
	

	private Fragment mSearchFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments are built anew below, so none are restored over them.
		super.onCreate(null);
		setContentView(R.layout.main_activity);
	
		mManager = getSupportFragmentManager();
		initViews();
	}

	public void initViews() {
		mBeauty = (ImageButton) findViewById(R.id.beauty_tab);
		mProduct = (ImageButton) findViewById(R.id.product_tab);
		mBeauty.setOnClickListener(this);
		mProduct.setOnClickListener(this);
		
		mBeautyFragment = new BeautyFragment();
		mFragmentMap.put(0,mBeautyFragment);
		mProductFragment = new ProductFragment();
		mFragmentMap.put(1,mProductFragment);
		mSearchFragment = new SearchFragment();
		mFragmentMap.put(2,mSearchFragment);


		FragmentTransaction transaction = mManager.beginTransaction();

		transaction.add(R.id.id_content, mSearchFragment);
		transaction.hide(mSearchFragment);
		
		transaction.add(R.id.id_content, mProductFragment);
		transaction.hide(mProductFragment);
		
		transaction.add(R.id.id_content, mBeautyFragment);
		transaction.show(mBeautyFragment);

		transaction.commit();

		// With mCurrentTab still -1 this highlights the beauty button and shows fragment 0,
		// already shown above.
		setTabSelection(0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.beauty_tab:
			setTabSelection(0);
			break;
		case R.id.product_tab:
			setTabSelection(1);
			break;
		default:
			break;
		}
	}

	public void setTabSelection(int tabid) {
		// Tapping the current tab does nothing, including tapping beauty while search covers it.
		if (mCurrentTab != tabid) {
			FragmentTransaction transaction = mManager.beginTransaction();
			
			if ( mCurrentTab != -1 ) {
				resetTabState(mCurrentTab);
								
				// Hides the visible fragment, not the tab's own: from tab 0 with search shown,
				// tapping product hides fragment 2, shows 1, and sets both fields to 1.
				Fragment preFragment = mFragmentMap.get(mCurrentSelected);
				transaction.hide(preFragment);
			}
			setTabState(tabid);
			Fragment curFragment = mFragmentMap.get(tabid);
			transaction.show(curFragment);
			mCurrentTab = tabid;
			mCurrentSelected = tabid;

			transaction.commit();
		}

	}

	public void resetTabState(int selected) {
		switch (selected) {
		case 0:
			mBeauty.setImageResource(R.drawable.user_normal);
			break;
		case 1:
			mProduct.setImageResource(R.drawable.product_normal);
			break;
		default:
			break;
		}

	}

	public void setTabState(int selected) {
		switch (selected) {
		case 0:
			mBeauty.setImageResource(R.drawable.user_pressed);
			break;
		case 1:
			mProduct.setImageResource(R.drawable.product_pressed);
			break;
		default:
			break;
		}

	}

	@Override
	public void onSearchClick() {
		// Only from the beauty tab; mCurrentTab stays 0, so the beauty button stays highlighted
		// under search.
		if (mCurrentTab == 0 ) {
			FragmentTransaction transaction = mManager.beginTransaction();
			
			Fragment preFragment = mFragmentMap.get(0);
			transaction.hide(preFragment);

			Fragment curFragment = mFragmentMap.get(2);
			// Custom animations apply to operations added after this call, so only the show fades
			// in; the hide above has none.
			transaction.setCustomAnimations( android.R.anim.fade_in,android.R.anim.fade_out);

			transaction.show(curFragment);
			transaction.commit();
			mCurrentSelected = 2;
		}		
	}

	@Override
	public void onBackPressed() {
		// While search covers tab 0, back returns to the beauty fragment instead of leaving the
		// activity.
		if (mCurrentTab == 0 && mCurrentSelected == 2) {
			FragmentTransaction transaction = mManager.beginTransaction();
			
			Fragment preFragment = mFragmentMap.get(2);
			transaction.hide(preFragment);

			Fragment curFragment = mFragmentMap.get(0);
			transaction.show(curFragment);
			transaction.commit();
			mCurrentSelected = 0;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActionSearch(String keywords) {
		if (mCurrentTab == 0 && mCurrentSelected == 2) {
			FragmentTransaction transaction = mManager.beginTransaction();
			
			Fragment preFragment = mFragmentMap.get(2);
			transaction.hide(preFragment);

			Fragment curFragment = mFragmentMap.get(0);
			transaction.setCustomAnimations( android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			transaction.show(curFragment);
			transaction.commit();
			mCurrentSelected = 0;
			
			// The commit runs later on the main thread, so the keyword is stored before the beauty
			// fragment is shown again and can read it.
			mBundle.put("searchword", keywords);
		}
	}

	@Override
	public Object getBundleData(String key) {
		// Unknown keys give null.
		if (mBundle.containsKey(key)) {
			return mBundle.get(key);
		} else {
			return null;
		}
	}
}
