// Stand-in for the legacy AdMob SDK (com.google.ads): the ad service is not rebuilt; see README.
package com.google.ads;

public interface Ad {
}
