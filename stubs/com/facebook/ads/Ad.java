// Stand-in for Facebook Audience Network (audience-network-sdk) com.facebook.ads.Ad.
package com.facebook.ads;

public interface Ad {
}
