/*
 * Abstract NativeAdMapping subclass that holds the fields of an app-install native ad: headline,
 * images, body, logo, call to action, star rating, store, price and a video controller. Each field
 * has a setter that stores the value and a getter that returns it unchanged. Nothing is validated
 * or copied, so readers get exactly what the filling code stored.
 */
package com.zenralix.parallel;

import com.google.android.gms.ads.mediation.NativeAdMapping;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAdMapping{
  private String headline;
  /**
   * The list is kept by reference, so later changes the caller makes to it show through getImages.
   */
  private List<com.google.android.gms.ads.formats.NativeAd.Image> images;
  private String body;
  private com.google.android.gms.ads.formats.NativeAd.Image logo;
  private String callToAction;
  /**
   * Stays 0.0 until setStarRating runs, so an unset rating reads the same as a rating of 0.0; the
   * object fields read null until set.
   */
  private double starRating;
  private String store;
  private String price;
  /**
   * Null until setVideoController is called, and getVideoController then returns null.
   */
  private com.google.android.gms.ads.VideoController videoController;

  public final void setStarRating(double starRating) {
    this.starRating = starRating;
  }

  public final void setVideoController(com.google.android.gms.ads.VideoController videoController) {
    this.videoController = videoController;
  }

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

  public final void setStore(String store) {
    this.store = store;
  }

  public final void setPrice(String price) {
    this.price = price;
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

  public final double getStarRating() {
    return this.starRating;
  }

  public final String getStore() {
    return this.store;
  }

  public final String getPrice() {
    return this.price;
  }

  public final com.google.android.gms.ads.VideoController getVideoController() {
    return this.videoController;
  }
}
