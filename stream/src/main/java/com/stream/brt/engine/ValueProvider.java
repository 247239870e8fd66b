package com.stream.brt.engine;

/**
 * The caller's settings. val gives the value under key, or def when there is none; a refresh of the
 * values is announced to every RefreshListener.
 */
public interface ValueProvider {
	<T> T val(String key, T def);

	void addRefreshListener(RefreshListener listener);

	interface RefreshListener {
		void onValueRefresh(ValueProvider provider);
	}
}
