/*
 * Callback type whose single method, onText, receives one String and returns nothing.
 */
package com.ellerio.callback;

public interface TextListener {
	void onText(String text);
}
