package com.zenralix.parallel.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Event record of a Facebook ad load, filed under the category "fbRecords".
 */
public class FbRecord extends BaseRecord {
    @JSONField(name = "eventType")
    public String eventType;
    @JSONField(name = "pageId")
    public String pageId;
    @JSONField(name = "adSource")
    public String adSource;
    @JSONField(name = "fbPlacementId")
    public String fbPlacementId;
    @JSONField(name = "fbErrCode")
    public String fbErrCode;
    @JSONField(name = "timeCost")
    public String timeCost;
    @JSONField(name = "timeStamp")
    public long timeStamp;

    @Override
    public String getCategory() {
        return "fbRecords";
    }

    public FbRecord(Builder builder) {
        this.eventType = builder.eventType;
        this.pageId = builder.pageId;
        this.adSource = builder.adSource;
        this.fbPlacementId = builder.fbPlacementId;
        this.fbErrCode = builder.fbErrCode;
        this.timeCost = builder.timeCost;
        this.timeStamp = builder.timeStamp;
        this.effective = builder.effective;
    }

    public static class Builder {
        String eventType;
        String pageId;
        String adSource;
        String fbPlacementId;
        String fbErrCode;
        String timeCost;
        long timeStamp = System.currentTimeMillis();
        boolean effective = true;

        public Builder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder setAdSource(String adSource) {
            this.adSource = adSource;
            return this;
        }

        public Builder setFbPlacementId(String fbPlacementId) {
            this.fbPlacementId = fbPlacementId;
            return this;
        }

        public Builder setFbErrCode(String fbErrCode) {
            this.fbErrCode = fbErrCode;
            return this;
        }

        public Builder setTimeCost(String timeCost) {
            this.timeCost = timeCost;
            return this;
        }

        public Builder setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setEffective(boolean effective) {
            this.effective = effective;
            return this;
        }

        public FbRecord build() {
            return new FbRecord(this);
        }
    }
}
