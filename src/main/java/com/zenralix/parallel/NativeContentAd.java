/*
 * Abstract NativeAdMapping subclass for content ads that stores headline, images, body, logo, call
 * to action and advertiser, each through a setter and a getter that return the value unchanged.
 * Compared with NativeAppInstallAd it adds an advertiser and has no rating, store, price or video
 * controller.
 */
package com.zenralix.parallel;

import com.google.android.gms.ads.mediation.NativeAdMapping;

import java.util.List;

public abstract class NativeContentAd extends NativeAdMapping{
  private String headline;
  /**
   * The list is kept by reference, so changes the caller makes after setImages show through
   * getImages; every field reads null until its setter runs.
   */
  private List<com.google.android.gms.ads.formats.NativeAd.Image> images;
  private String body;
  private com.google.android.gms.ads.formats.NativeAd.Image logo;
  private String callToAction;
  private String advertiser;

  public final void setLogo(com.google.android.gms.ads.formats.NativeAd.Image logo) {
    this.logo = logo;
  }

  public final void setHeadline(String headline) {
    this.headline = headline;
  }

  public final void setImages(List<com.google.android.gms.ads.formats.NativeAd.Image> images) {
    this.images = images;
  }

  public final void setBody(String body) {
    this.body = body;
  }

  public final void setCallToAction(String callToAction) {
    this.callToAction = callToAction;
  }

  public final void setAdvertiser(String advertiser) {
    this.advertiser = advertiser;
  }

  public final String getHeadline() {
    return this.headline;
  }

  public final List<com.google.android.gms.ads.formats.NativeAd.Image> getImages() {
    return this.images;
  }

  public final String getBody() {
    return this.body;
  }

  public final com.google.android.gms.ads.formats.NativeAd.Image getLogo() {
    return this.logo;
  }

  public final String getCallToAction() {
    return this.callToAction;
  }

  public final String getAdvertiser() {
    return this.advertiser;
  }
}
