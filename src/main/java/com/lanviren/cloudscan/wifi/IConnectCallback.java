/*
 * Listener that Connector calls with connected() on success and authFailed() on authentication
 * failure.
 */
package com.lanviren.cloudscan.wifi;

public interface IConnectCallback {
	void connected();

	void disconnected();

	void authFailed();
}
