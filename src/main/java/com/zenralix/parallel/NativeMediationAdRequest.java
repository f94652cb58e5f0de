/*
 * Holds targeting data for a native ad request in final fields set once by the constructor,
 * exposes it through the MediationRequest getters, and adds helpers over the native options and
 * template ids. buildNativeAdOptions turns the stored NativeAdOptionsParcel into a NativeAdOptions
 * through the library builder, copying newer fields only when the parcel's versionCode allows. The
 * template checks look for the exact ids "1" and "2".
 */
package com.zenralix.parallel;

import android.location.Location;

import com.google.android.gms.ads.internal.formats.NativeAdOptionsParcel;
import com.google.android.gms.ads.mediation.MediationRequest;

import java.util.Date;
import java.util.List;
import java.util.Set;

public final class NativeMediationAdRequest implements MediationRequest {
    private final Date birthday;
    private final int gender;
    private final Set<String> keywords;
    private final Location location;
    private final boolean isTestDevice;
    private final int childDirectedTag;
    private final NativeAdOptionsParcel nativeOptions;
    /**
     * May be null; both template checks then return false.
     */
    private final List<String> templateIds;
    private final boolean returnUrlsForImages;

    /**
     * Returns null when no options parcel was given; otherwise it builds a new NativeAdOptions on
     * every call, and the three base fields are set whatever the versionCode.
     */
    public final com.google.android.gms.ads.formats.NativeAdOptions buildNativeAdOptions() {
        if (this.nativeOptions == null) {
            return null;
        } else {
            com.google.android.gms.ads.formats.NativeAdOptions.Builder builder;
            (builder = new com.google.android.gms.ads.formats.NativeAdOptions.Builder()).setReturnUrlsForImageAssets(this.nativeOptions.shouldReturnUrlsForImageAssets).setImageOrientation(this.nativeOptions.imageOrientation).setRequestMultipleImages(this.nativeOptions.shouldRequestMultipleImages);
            // Later fields are copied only when the parcel's versionCode is high enough. With 2,
            // adChoicesPlacement is copied but the video options are not; with 3, the video options
            // are also copied when they are non-null.
            if (this.nativeOptions.versionCode >= 2) {
                builder.setAdChoicesPlacement(this.nativeOptions.adChoicesPlacement);
            }

            if (this.nativeOptions.versionCode >= 3 && this.nativeOptions.videoOptionsParcel != null) {
                // Only startMuted is carried over; any other video setting stays at the
                // VideoOptions.Builder default.
                builder.setVideoOptions((new com.google.android.gms.ads.VideoOptions.Builder()).setStartMuted(this.nativeOptions.videoOptionsParcel.startMuted).build());
            }

            return builder.build();
        }
    }

    public final boolean isTemplateTwoRequested() {
        // contains uses equals, so only the exact string "2" matches; for example ["1","2"] makes
        // both checks true, while "02" matches neither.
        return this.templateIds != null && this.templateIds.contains("2");
    }

    public final boolean isTemplateOneRequested() {
        return this.templateIds != null && this.templateIds.contains("1");
    }

    /**
     * Arguments are stored as given, without copies or null checks, so the caller's Set and List
     * stay shared with this object.
     */
    public NativeMediationAdRequest(Date birthday, int gender, Set<String> keywords, Location location, boolean isTestDevice, int childDirectedTag, NativeAdOptionsParcel nativeOptions, List<String> templateIds, boolean returnUrlsForImages) {
        this.birthday = birthday;
        this.gender = gender;
        this.keywords = keywords;
        this.location = location;
        this.isTestDevice = isTestDevice;
        this.childDirectedTag = childDirectedTag;
        this.nativeOptions = nativeOptions;
        this.templateIds = templateIds;
        this.returnUrlsForImages = returnUrlsForImages;
    }

    @Override
    public final Date getBirthday() {
        return this.birthday;
    }

    @Override
    public final int getGender() {
        return this.gender;
    }

    @Override
    public final Set<String> getKeywords() {
        return this.keywords;
    }

    @Override
    public final Location getLocation() {
        return this.location;
    }

    @Override
    public final boolean isTestDevice() {
        return this.isTestDevice;
    }

    @Override
    public final int getChildDirectedTag() {
        return this.childDirectedTag;
    }

    /**
     * Comes from the constructor's returnUrlsForImages argument; buildNativeAdOptions takes its
     * image-URL setting from the options parcel.
     */
    @Override
    public final boolean shouldReturnUrlsForImages() {
        return this.returnUrlsForImages;
    }
}
