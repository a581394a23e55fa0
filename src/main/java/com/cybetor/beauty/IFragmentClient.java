/*
 * Declares two hooks, beforeHide and afterShow, each passed an untyped data object.
 */
package com.cybetor.beauty;

public interface IFragmentClient {
	void beforeHide(Object data);
	void afterShow(Object data);
}
