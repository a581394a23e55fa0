/*
 * Declares one callback, notifyFinish, which takes no arguments and returns nothing.
 */
package com.cybetor.beauty;

public interface ICallback {
	void notifyFinish();
}
