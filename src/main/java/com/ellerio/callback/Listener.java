/*
 * Callback type whose single method, onDone, takes no arguments and returns nothing.
 */
package com.ellerio.callback;

public interface Listener {
	void onDone();
}
