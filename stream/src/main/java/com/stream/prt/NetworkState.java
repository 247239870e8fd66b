package com.stream.prt;

/**
 * The kind of network the caller reports.
 */
public enum NetworkState {
	NONE, ETHERNET, WIFI, MOBILE
}
