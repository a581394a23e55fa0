/*
 * Lets a hosted fragment ask its activity to open search, submit keywords, or read shared data.
 */
package com.cybetor.beauty;

public interface IFragment {
	void onSearchClick();
	void onActionSearch(String keywords);
	Object getBundleData(String key);
}
