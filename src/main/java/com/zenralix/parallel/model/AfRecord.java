package com.zenralix.parallel.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Event record of an offer-wall ad load, filed under the category "afRecords".
 */
public class AfRecord extends BaseRecord {
    @JSONField(name = "eventType")
    public String eventType;
    @JSONField(name = "pageId")
    public String pageId;
    @JSONField(name = "timeCost")
    public String timeCost;
    @JSONField(name = "portId")
    public String portId;
    @JSONField(name = "afErrCode")
    public String afErrCode;
    @JSONField(name = "timeInCache")
    public String timeInCache;
    @JSONField(name = "timeStamp")
    public long timeStamp;

    @Override
    public String getCategory() {
        return "afRecords";
    }

    public AfRecord(Builder builder) {
        this.eventType = builder.eventType;
        this.pageId = builder.pageId;
        this.timeCost = builder.timeCost;
        this.portId = builder.portId;
        this.afErrCode = builder.afErrCode;
        this.timeInCache = builder.timeInCache;
        this.timeStamp = builder.timeStamp;
        this.effective = builder.effective;
        if (builder.eventTime != null) {
            this.eventTime = builder.eventTime;
        }
    }

    public static class Builder {
        String eventType;
        String pageId;
        String eventTime;
        String timeCost;
        String portId;
        String afErrCode;
        String timeInCache;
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

        public Builder setEventTime(String eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public Builder setTimeCost(String timeCost) {
            this.timeCost = timeCost;
            return this;
        }

        public Builder setPortId(String portId) {
            this.portId = portId;
            return this;
        }

        public Builder setAfErrCode(String afErrCode) {
            this.afErrCode = afErrCode;
            return this;
        }

        public Builder setTimeInCache(String timeInCache) {
            this.timeInCache = timeInCache;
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

        public AfRecord build() {
            return new AfRecord(this);
        }
    }
}
