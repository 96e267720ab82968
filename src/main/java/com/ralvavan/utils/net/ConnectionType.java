package com.ralvavan.utils.net;

/**
 * Kinds of network connection.
 */
public enum ConnectionType {
	MOBILE, WIFI, WIMAX, ETHERNET
}
