// Stand-in for the com.phantom offer service's model.UrlParameterMap: url parameters by key,
// written out as JSON with fastjson.
package com.phantom.model;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public final class UrlParameterMap {
    private Map<String, Parameter> parameterMap;

    public Map<String, Parameter> getParameterMap() {
        return parameterMap;
    }

    public void setParameterMap(Map<String, Parameter> parameterMap) {
        this.parameterMap = parameterMap;
    }

    public String toJSONString() {
        return JSON.toJSONString(this);
    }
}
