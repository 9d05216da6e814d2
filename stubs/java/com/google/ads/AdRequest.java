// Stand-in for the legacy AdMob SDK (com.google.ads): the ad service is not rebuilt; see README.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}
}
