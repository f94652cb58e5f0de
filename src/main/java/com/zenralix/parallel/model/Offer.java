/*
 * Holds one recommended offer whose annotated fields fastjson maps to and from the JSON keys named
 * in each JSONField, and lets the offer travel between components as a Parcelable. The nested
 * UrlItem type carries click and impression URLs, and two lists of it are stored per offer.
 * writeToParcel and the Parcel constructor define the binary layout together. Each field is
 * written and read in the same position, so adding, removing or reordering a field means changing
 * both in step, or every later value is read from the wrong bytes.
 */
package com.zenralix.parallel.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class Offer implements Parcelable, JSONConstants {
    /**
     * Created by both constructors and then replaced by the Bundle read from the parcel. getExtra
     * hands out this same instance, so callers add entries to it in place rather than through a
     * setter.
     */
    protected Bundle extra;
    @JSONField(name = "pkgName")
    public String pkgName;
    @JSONField(name = "title")
    public String title;
    @JSONField(name = "offerSrc")
    public String offerSrc;
    @JSONField(name = "offerId")
    public String offerId;
    @JSONField(name = "iconUrl")
    public String iconUrl;
    @JSONField(name = "ecpm")
    public float ecpm;
    @JSONField(name = "banner")
    public String banner;
    @JSONField(name = "payout")
    public String payout;
    @JSONField(name = "psCid")
    public long psCid;
    @JSONField(name = "cap")
    public String cap;
    @JSONField(name = "reason_app")
    public String reason_app;
    @JSONField(name = "reason_des")
    public String reason_des;
    @JSONField(name = "offerResolveTimeout")
    public int offerResolveTimeout;
    @JSONField(name = "appId")
    public String appId;
    @JSONField(name = "clickUrlsPs")
    public List<UrlItem> clickUrlsPs;
    @JSONField(name = "clickUrls")
    public List<UrlItem> clickUrls;
    @JSONField(name = "appIdPs")
    public String appIdPs;
    @JSONField(name = "reason_title")
    public String reason_title;
    @JSONField(name = "appShortDesc")
    public String appShortDesc;
    @JSONField(name = "rating")
    public float rating;
    @JSONField(name = "tips")
    public String tips;
    @JSONField(name = "checked")
    public boolean checked;
    /**
     * not data parse
     */
    public long createTime;
    public int pageId;
    public long loadedTime;
    @JSONField(name = "twoUrlSpan")
    public long twoUrlSpan;

    @JSONField(name = "offerReadTimeout")
    public long offerReadTimeout;
    @JSONField(name = "offerConnectTimeout")
    public long offerConnectTimeout;

    /**
     * Allocating the Bundle here means getExtra never returns null for an offer built with this
     * constructor.
     */
    public Offer() {
        extra = new Bundle();
    }

    @Override
    public String toString() {
        // Numeric and list fields are also wrapped in quotes, so output such as ecpm='1.5' shows
        // string-like values regardless of field type.
        return "Offer{" +
                "pkgName='" + pkgName + '\'' +
                ", title='" + title + '\'' +
                ", offerSrc='" + offerSrc + '\'' +
                ", offerId='" + offerId + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", ecpm='" + ecpm + '\'' +
                ", banner='" + banner + '\'' +
                ", payout='" + payout + '\'' +
                ", psCid='" + psCid + '\'' +
                ", cap='" + cap + '\'' +
                ", reason_app='" + reason_app + '\'' +
                ", reason_des='" + reason_des + '\'' +
                ", offerResolveTimeout='" + offerResolveTimeout + '\'' +
                ", appId='" + appId + '\'' +
                ", appIdPs='" + appIdPs + '\'' +
                ", clickUrls='" + clickUrls + '\'' +
                ", clickUrlsPs='" + clickUrlsPs + '\'' +
                ", createTime='" + createTime + '\'' +
                ", pageId='" + pageId + '\'' +
                ", loadedTime='" + loadedTime + '\'' +
                ", extra='" + extra + '\'' +
                ", twoUrlSpan='" + twoUrlSpan + '\'' +
                ", offerReadTimeout='" + offerReadTimeout + '\'' +
                ", offerConnectTimeout='" + offerConnectTimeout + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pkgName);
        dest.writeString(this.title);
        dest.writeString(this.offerSrc);
        dest.writeString(this.offerId);
        dest.writeString(this.iconUrl);
        dest.writeFloat(this.ecpm);
        dest.writeString(this.banner);
        dest.writeString(this.payout);
        dest.writeLong(this.psCid);
        dest.writeString(this.cap);
        dest.writeString(this.reason_app);
        dest.writeString(this.reason_des);
        dest.writeInt(this.offerResolveTimeout);
        dest.writeString(this.appId);
        dest.writeFloat(this.rating);
        dest.writeString(this.appShortDesc);
        dest.writeString(this.reason_title);
        dest.writeString(this.appIdPs);
        // Paired with the readInt() == 1 test in the constructor, so any value other than 1 would
        // read back as false.
        dest.writeInt(this.checked ? 1 : 0);
        dest.writeTypedList(this.clickUrls);
        dest.writeTypedList(this.clickUrlsPs);
        dest.writeLong(this.createTime);
        dest.writeInt(this.pageId);
        dest.writeLong(this.loadedTime);
        dest.writeBundle(this.extra);
        dest.writeLong(this.twoUrlSpan);
        dest.writeLong(this.offerReadTimeout);
        dest.writeLong(this.offerConnectTimeout);
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them. For example, the float at
     * position 6 is ecpm, and swapping it with rating at position 15 would silently exchange their
     * values.
     */
    protected Offer(Parcel in) {
        this.extra = new Bundle();
        this.pkgName = in.readString();
        this.title = in.readString();
        this.offerSrc = in.readString();
        this.offerId = in.readString();
        this.iconUrl = in.readString();
        this.ecpm = in.readFloat();
        this.banner = in.readString();
        this.payout = in.readString();
        this.psCid = in.readLong();
        this.cap = in.readString();
        this.reason_app = in.readString();
        this.reason_des = in.readString();
        this.offerResolveTimeout = in.readInt();
        this.appId = in.readString();
        this.rating = in.readFloat();
        this.appShortDesc = in.readString();
        this.reason_title = in.readString();
        this.appIdPs = in.readString();
        this.checked = in.readInt() == 1;
        this.clickUrls = in.createTypedArrayList(UrlItem.CREATOR);
        this.clickUrlsPs = in.createTypedArrayList(UrlItem.CREATOR);
        this.createTime = in.readLong();
        this.pageId = in.readInt();
        this.loadedTime = in.readLong();
        // Uses this class's loader so any app-defined Parcelable stored in extra can be rebuilt.
        // The Bundle returned here replaces the one allocated at the top of the constructor.
        this.extra = in.readBundle(getClass().getClassLoader());
        this.twoUrlSpan = in.readLong();
        this.offerReadTimeout = in.readLong();
        this.offerConnectTimeout = in.readLong();
    }

    /**
     * Used by the Parcelable machinery and by PackageData, which reads its offer through the class
     * loader, to rebuild instances through the protected Parcel constructor.
     */
    public static final Creator<Offer> CREATOR = new Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel source) {
            return new Offer(source);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    /**
     * Returns the live Bundle rather than a copy, so changes made by the caller are written out by
     * the next writeToParcel.
     */
    public Bundle getExtra() {
        return extra;
    }

    /**
     * One URL entry of an offer: a click URL, an impression URL and a preClickable flag, written
     * to the parcel in that order, with the flag stored as 1 or 0.
     */
    public static class UrlItem implements Parcelable, JSONConstants {
        /**
         * The public no-argument constructor sits beside the protected Parcel constructor, so
         * entries can be built without a parcel.
         */
        public UrlItem() {
        }

        @JSONField(name = "clickUrl")
        public String clickUrl;
        @JSONField(name = "impressionUrl")
        public String impressionUrl;
        @JSONField(name = "preClickable")
        public boolean preClickable;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.clickUrl);
            dest.writeString(this.impressionUrl);
            dest.writeInt(this.preClickable ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Must mirror writeToParcel field for field, because Offer reads lists of these back
         * through createTypedArrayList with this CREATOR.
         */
        protected UrlItem(Parcel in) {
            this.clickUrl = in.readString();
            this.impressionUrl = in.readString();
            this.preClickable = in.readInt() == 1;
        }

        public static final Creator<UrlItem> CREATOR = new Creator<UrlItem>() {
            @Override
            public UrlItem createFromParcel(Parcel source) {
                return new UrlItem(source);
            }

            @Override
            public UrlItem[] newArray(int size) {
                return new UrlItem[size];
            }
        };
    }
}
