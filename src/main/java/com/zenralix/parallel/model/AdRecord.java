package com.zenralix.parallel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Record of one ad or offer event, filed under the category "adRecords". It is kept with an
 * install (as JSON in the install row's extras) and passed to screens in an Intent, so it is read
 * back from fastjson and from a Parcel with the same fields.
 */
public class AdRecord extends BaseRecord implements Parcelable {
    @JSONField(name = "eventType")
    public String eventType;
    @JSONField(name = "pageId")
    public String pageId;
    @JSONField(name = "fromPageId")
    public String fromPageId;
    @JSONField(name = "tid")
    public String tid;
    @JSONField(name = "pkgName")
    public String pkgName;
    @JSONField(name = "appType")
    public String appType;
    @JSONField(name = "payout")
    public String payout;
    @JSONField(name = "appId")
    public String appId;
    @JSONField(name = "appIdPs")
    public String appIdPs;
    @JSONField(name = "rowId")
    public String rowId;
    @JSONField(name = "colId")
    public String colId;
    @JSONField(name = "adType")
    public String adType;
    @JSONField(name = "keyword")
    public String keyword;
    @JSONField(name = "policyId")
    public String policyId;
    @JSONField(name = "timeCost")
    public String timeCost;
    @JSONField(name = "errMsg")
    public String errMsg;
    @JSONField(name = "adMobUnitId")
    public String adMobUnitId;
    @JSONField(name = "fbPlacementId")
    public String fbPlacementId;
    @JSONField(name = "offerSrc")
    public String offerSrc;
    @JSONField(name = "offerId")
    public String offerId;
    @JSONField(name = "ecpm")
    public String ecpm;
    @JSONField(name = "psCid")
    public String psCid;
    @JSONField(name = "cap")
    public String cap;
    @JSONField(name = "adSource")
    public String adSource;
    @JSONField(name = "reason_app")
    public String reason_app;
    @JSONField(name = "clickPos")
    public String clickPos;
    @JSONField(name = "clickUrl")
    public String clickUrl;
    @JSONField(name = "eventInterval")
    public String eventInterval;
    @JSONField(name = "referrer")
    public String referrer;
    @JSONField(name = "timeStamp")
    public long timeStamp;
    @JSONField(name = "sendReferrer")
    public boolean sendReferrer;

    public AdRecord() {
    }

    AdRecord(Builder builder) {
        this.eventType = builder.eventType;
        this.pageId = builder.pageId;
        this.fromPageId = builder.fromPageId;
        this.tid = builder.tid;
        this.pkgName = builder.pkgName;
        this.appType = builder.appType;
        this.payout = builder.payout;
        this.appId = builder.appId;
        this.appIdPs = builder.appIdPs;
        this.rowId = builder.rowId;
        this.colId = builder.colId;
        this.adType = builder.adType;
        this.keyword = builder.keyword;
        this.policyId = builder.policyId;
        this.timeCost = builder.timeCost;
        this.errMsg = builder.errMsg;
        this.adMobUnitId = builder.adMobUnitId;
        this.fbPlacementId = builder.fbPlacementId;
        this.offerSrc = builder.offerSrc;
        this.offerId = builder.offerId;
        this.ecpm = builder.ecpm;
        this.psCid = builder.psCid;
        this.cap = builder.cap;
        this.adSource = builder.adSource;
        this.reason_app = builder.reason_app;
        this.clickPos = builder.clickPos;
        this.timeStamp = builder.timeStamp;
        if (builder.eventTime != null) {
            this.eventTime = builder.eventTime;
        }
    }

    protected AdRecord(Parcel in) {
        this.effective = in.readByte() != 0;
        this.eventTime = in.readString();
        this.category = in.readString();
        this.eventType = in.readString();
        this.pageId = in.readString();
        this.fromPageId = in.readString();
        this.tid = in.readString();
        this.pkgName = in.readString();
        this.appType = in.readString();
        this.payout = in.readString();
        this.appId = in.readString();
        this.appIdPs = in.readString();
        this.rowId = in.readString();
        this.colId = in.readString();
        this.adType = in.readString();
        this.keyword = in.readString();
        this.policyId = in.readString();
        this.timeCost = in.readString();
        this.errMsg = in.readString();
        this.adMobUnitId = in.readString();
        this.fbPlacementId = in.readString();
        this.offerSrc = in.readString();
        this.offerId = in.readString();
        this.ecpm = in.readString();
        this.psCid = in.readString();
        this.cap = in.readString();
        this.adSource = in.readString();
        this.reason_app = in.readString();
        this.clickPos = in.readString();
        this.clickUrl = in.readString();
        this.eventInterval = in.readString();
        this.referrer = in.readString();
        this.timeStamp = in.readLong();
        this.sendReferrer = in.readByte() != 0;
    }

    public static final Creator<AdRecord> CREATOR = new Creator<AdRecord>() {
        @Override
        public AdRecord createFromParcel(Parcel in) {
            return new AdRecord(in);
        }

        @Override
        public AdRecord[] newArray(int size) {
            return new AdRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.effective ? 1 : 0));
        dest.writeString(this.eventTime);
        dest.writeString(this.category);
        dest.writeString(this.eventType);
        dest.writeString(this.pageId);
        dest.writeString(this.fromPageId);
        dest.writeString(this.tid);
        dest.writeString(this.pkgName);
        dest.writeString(this.appType);
        dest.writeString(this.payout);
        dest.writeString(this.appId);
        dest.writeString(this.appIdPs);
        dest.writeString(this.rowId);
        dest.writeString(this.colId);
        dest.writeString(this.adType);
        dest.writeString(this.keyword);
        dest.writeString(this.policyId);
        dest.writeString(this.timeCost);
        dest.writeString(this.errMsg);
        dest.writeString(this.adMobUnitId);
        dest.writeString(this.fbPlacementId);
        dest.writeString(this.offerSrc);
        dest.writeString(this.offerId);
        dest.writeString(this.ecpm);
        dest.writeString(this.psCid);
        dest.writeString(this.cap);
        dest.writeString(this.adSource);
        dest.writeString(this.reason_app);
        dest.writeString(this.clickPos);
        dest.writeString(this.clickUrl);
        dest.writeString(this.eventInterval);
        dest.writeString(this.referrer);
        dest.writeLong(this.timeStamp);
        dest.writeByte((byte) (this.sendReferrer ? 1 : 0));
    }

    @Override
    public String getCategory() {
        return "adRecords";
    }

    public String getEventTime() {
        return this.eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setSendReferrer(boolean sendReferrer) {
        this.sendReferrer = sendReferrer;
    }

    public String getAdSource() {
        return this.adSource;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppIdPs() {
        return this.appIdPs;
    }

    public String getPageId() {
        return this.pageId;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public String getPsCid() {
        return this.psCid;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setEventInterval(String eventInterval) {
        this.eventInterval = eventInterval;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public static class Builder {
        String eventType;
        String pageId;
        String fromPageId;
        String tid;
        String pkgName;
        String appType;
        String payout;
        String appId;
        String appIdPs;
        String rowId;
        String colId;
        String adType;
        String keyword;
        String policyId;
        String timeCost;
        String errMsg;
        String adMobUnitId;
        String fbPlacementId;
        String offerSrc;
        String offerId;
        String ecpm;
        String psCid;
        String cap;
        String adSource;
        String reason_app;
        String clickPos;
        String eventTime;
        long timeStamp = System.currentTimeMillis();

        public Builder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder setFromPageId(String fromPageId) {
            this.fromPageId = fromPageId;
            return this;
        }

        public Builder setTid(String tid) {
            this.tid = tid;
            return this;
        }

        public Builder setPkgName(String pkgName) {
            this.pkgName = pkgName;
            return this;
        }

        public Builder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder setPayout(String payout) {
            this.payout = payout;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppIdPs(String appIdPs) {
            this.appIdPs = appIdPs;
            return this;
        }

        public Builder setRowId(String rowId) {
            this.rowId = rowId;
            return this;
        }

        public Builder setColId(String colId) {
            this.colId = colId;
            return this;
        }

        public Builder setAdType(String adType) {
            this.adType = adType;
            return this;
        }

        public Builder setKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public Builder setPolicyId(String policyId) {
            this.policyId = policyId;
            return this;
        }

        public Builder setTimeCost(String timeCost) {
            this.timeCost = timeCost;
            return this;
        }

        public Builder setErrMsg(String errMsg) {
            this.errMsg = errMsg;
            return this;
        }

        public Builder setAdMobUnitId(String adMobUnitId) {
            this.adMobUnitId = adMobUnitId;
            return this;
        }

        public Builder setFbPlacementId(String fbPlacementId) {
            this.fbPlacementId = fbPlacementId;
            return this;
        }

        public Builder setOfferSrc(String offerSrc) {
            this.offerSrc = offerSrc;
            return this;
        }

        public Builder setOfferId(String offerId) {
            this.offerId = offerId;
            return this;
        }

        public Builder setEcpm(String ecpm) {
            this.ecpm = ecpm;
            return this;
        }

        public Builder setPsCid(String psCid) {
            this.psCid = psCid;
            return this;
        }

        public Builder setCap(String cap) {
            this.cap = cap;
            return this;
        }

        public Builder setAdSource(String adSource) {
            this.adSource = adSource;
            return this;
        }

        public Builder setReason_app(String reason_app) {
            this.reason_app = reason_app;
            return this;
        }

        public Builder setClickPos(String clickPos) {
            this.clickPos = clickPos;
            return this;
        }

        public Builder setEventTime(String eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public Builder setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public AdRecord build() {
            return new AdRecord(this);
        }
    }
}
