/*
 * Base for records that fastjson serializes. Each instance records its creation time as epoch
 * milliseconds in text, for example "12345", and its category. toHashMap and toJson turn the
 * @JSONField-named fields, plus any subclass fields, into a string map or an org.json object.
 */
package com.zenralix.parallel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRecord implements JSONConstants {
    @JSONField(name = "effective")
    public boolean effective = true;
    @JSONField(name = "eventTime")
    public String eventTime;
    @JSONField(name = "category")
    public String category;

    /**
     * getCategory runs here before any subclass field initializers, so an override must not depend
     * on the subclass's own instance fields.
     */
    public BaseRecord(){
        eventTime = String.valueOf(System.currentTimeMillis());
        category = getCategory();
    }

    public abstract String getCategory();

    public Map<String, String> toHashMap() {
        Map<String, String> map;
        try {
            // The object goes to JSON text and is read back as a Map of strings; if either step
            // throws, the result is an empty map, never null.
            map = JSON.parseObject(JSON.toJSONString(this), new TypeReference<Map<String, String>>(){});
        } catch (Exception e) {
            e.printStackTrace();
            map = new HashMap<>();
        }
        return map;
    }

    public JSONObject toJson() {
        JSONObject jsonObject;
        try {
            // Only JSONException is caught, which gives an empty object; any other exception from
            // serialization reaches the caller.
            jsonObject = new JSONObject(JSON.toJSONString(this));
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }
}
