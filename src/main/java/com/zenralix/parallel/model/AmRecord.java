/*
 * Event record filled through its nested Builder and reporting the category "amRecords" from
 * getCategory, which overrides BaseRecord. The Builder stamps the current time and marks the
 * record effective when created, each setter returns the builder for chaining, and build copies
 * every builder field into a new AmRecord. Fields are public and carry JSONField names for JSON
 * output.
 */
package com.zenralix.parallel.model;

import com.alibaba.fastjson.annotation.JSONField;

public class AmRecord extends BaseRecord {

    @JSONField(name = "eventType")
    public String eventType;
    @JSONField(name = "pageId")
    public String pageId;
    @JSONField(name = "amErrCode")
    public String amErrCode;
    @JSONField(name = "adMobUnitId")
    public String adMobUnitId;
    /**
     * Milliseconds since the epoch when left to the Builder default; timeCost and timeInCache are
     * kept as strings, not numbers.
     */
    @JSONField(name = "timeStamp")
    public long timeStamp;
    @JSONField(name = "adSource")
    public String adSource;
    @JSONField(name = "timeCost")
    public String timeCost;
    @JSONField(name = "timeInCache")
    public String timeInCache;

    @Override
    public String getCategory() {
        // Returns the same constant for every AmRecord.
        return "amRecords";
    }

    public AmRecord(Builder builder) {
        this.eventType = builder.eventType;
        this.pageId = builder.pageId;
        this.amErrCode = builder.amErrCode;
        this.adMobUnitId = builder.adMobUnitId;
        this.timeStamp = builder.timeStamp;
        this.adSource = builder.adSource;
        // effective is not declared in this class, so the value lands in the field inherited from
        // BaseRecord.
        this.effective = builder.effective;
        this.timeCost = builder.timeCost;
        this.timeInCache = builder.timeInCache;
    }

    public static class Builder {

        public String eventType;
        public String pageId;
        public String amErrCode;
        public String adMobUnitId;
        public long timeStamp;
        public String adSource;
        public boolean effective;
        public String timeCost;
        public String timeInCache;

        public Builder() {
            // The default time is when the builder is created, not when build runs: a builder made
            // at time t and built 200 ms later still yields t unless setTimeStamp is called.
            timeStamp = System.currentTimeMillis();
            // Records count as effective unless setEffective(false) is called.
            effective = true;
        }

        public Builder setAdSource(String adSource) {
            this.adSource = adSource;
            return this;
        }

        public Builder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setAmErrCode(String amErrCode) {
            this.amErrCode = amErrCode;
            return this;
        }

        public Builder setAdMobUnitId(String adMobUnitId) {
            this.adMobUnitId = adMobUnitId;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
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

        public Builder setTimeCost(String timeCost) {
            this.timeCost = timeCost;
            return this;
        }

        public Builder setTimeInCache(String timeInCache) {
            this.timeInCache = timeInCache;
            return this;
        }

        public AmRecord build() {
            // Each call makes a new record from the builder's current values, so one builder can
            // yield several records.
            return new AmRecord(this);
        }
    }
}
