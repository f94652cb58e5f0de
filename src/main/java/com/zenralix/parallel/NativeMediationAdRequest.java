package com.zenralix.parallel;

import android.location.Location;

import com.google.android.gms.ads.internal.formats.NativeAdOptionsParcel;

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
    private final List<String> templateIds;
    private final boolean returnUrlsForImages;

    /**
     * Returns null when the request carries no options.
     */
    public final com.google.android.gms.ads.formats.b buildNativeAdOptions() {
        if (this.nativeOptions == null) {
            return null;
        } else {
            com.google.android.gms.ads.formats.b.a builder;
            (builder = new com.google.android.gms.ads.formats.b.a()).a(this.nativeOptions.b_3).a(this.nativeOptions.c).b(this.nativeOptions.d);
            // Later fields are copied only when the parcel's a is high enough. With a = 2, e is
            // copied but f is not; with a = 3, f is also copied when it is non-null.
            if (this.nativeOptions.a >= 2) {
                builder.b(this.nativeOptions.e);
            }

            if (this.nativeOptions.a >= 3 && this.nativeOptions.f != null) {
                builder.a((new com.google.android.gms.ads.g.a()).a(this.nativeOptions.f.b).a());
            }

            return builder.a();
        }
    }

    /**
     * This needs an exact "2" entry. A null list gives false.
     */
    public final boolean isTemplateTwoRequested() {
        return this.templateIds != null && this.templateIds.contains("2");
    }

    public final boolean isTemplateOneRequested() {
        return this.templateIds != null && this.templateIds.contains("1");
    }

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

    @Override
    public final boolean shouldReturnUrlsForImages() {
        return this.returnUrlsForImages;
    }
}
