/*
 * When enabled, reads per-tracker integer values from "debugTrackerStrategy.ini" and an ad policy
 * JSON string from "ad_policy_default.json", both through AdPolicy.readBytes and parsed with
 * fastjson. The enabled flag is set only by the constructor, from DisplayUtils.isDebugBuild().
 * Until getInstance has run once, getDebugTrackerValue returns -1 and getAdPolicyJson returns
 * null.
 */
package com.zenralix.parallel.utility;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenralix.parallel.AdManager.AdPolicy;

public final class TrackerPolicy
{
    private static TrackerPolicy instance;
    private static boolean enabled;
    
    static
    {
        TrackerPolicy.instance = null;
        TrackerPolicy.enabled = false;
    }
    
    /**
     * Not synchronized; the first caller creates the instance and with it sets the static flag.
     */
    public static TrackerPolicy getInstance()
    {
        if(TrackerPolicy.instance == null)
        {
            TrackerPolicy.instance = new TrackerPolicy();
        }
        return TrackerPolicy.instance;
    }
    
    private TrackerPolicy()
    {
        TrackerPolicy.enabled = DisplayUtils.isDebugBuild();
    }
    
    /**
     * Scans the array in order and returns the first positive value for the key; [{"x":0},{"x":3}]
     * gives 3 for "x". If no value is positive, the result is the value from the last object read,
     * and getIntValue gives 0 for a missing key, so [{"y":5}] yields 0. The result stays -1 only
     * when the flag is off or no object is read.
     */
    public static int getDebugTrackerValue(String tracker)
    {
        int value = -1;
        if(TrackerPolicy.enabled)
        {
            try
            {
                byte[] bytes = AdPolicy.readBytes("debugTrackerStrategy.ini");
                if(bytes != null && bytes.length > 0)
                {
                    JSONArray content = null;
                    try
                    {
                        // Decodes the bytes with the platform default charset. A parse failure
                        // leaves content null, and the result stays -1.
                        content = JSONArray.parseArray(new String(bytes));
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    if(content != null && content.size() > 0)
                    {
                        for(int i = 0;i < content.size();i++)
                        {
                            try
                            {
                                // An element that is not a JSONObject throws ClassCastException,
                                // which is caught, so that element is skipped.
                                JSONObject jsonItem = (JSONObject)content.get(i);
                                if(jsonItem != null)
                                {
                                    value = jsonItem.getIntValue(tracker);
                                    if(jsonItem.getIntValue(tracker) > 0)
                                    {
                                        return value;
                                    }
                                }
                            }
                            catch(Exception ignored)
                            {
                                
                            }
                        }
                    }
                }
            }
            catch(Exception ignored)
            {
            
            }
        }
        return value;
    }
    
    /**
     * Parses the file and serializes it again, so the result is fastjson's output rather than the
     * raw file text. Returns null when the flag is off, the file is missing or empty, or the JSON
     * is invalid.
     */
    public static String getAdPolicyJson()
    {
        String adPolicyContent = null;
        try
        {
            if(TrackerPolicy.enabled)
            {
                byte[] adWhiteListBytes = AdPolicy.readBytes("ad_policy_default.json");
                if(adWhiteListBytes != null && adWhiteListBytes.length > 0)
                {
                    JSONObject jsonContent = JSONObject.parseObject(new String(adWhiteListBytes));
                    adPolicyContent = jsonContent.toJSONString();
                }
            }
        }
        catch(Exception ex)
        {
        
        }
        return adPolicyContent;
    }
    
    public static boolean isEnabled()
    {
        return TrackerPolicy.enabled;
    }
}
