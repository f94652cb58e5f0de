// Stand-in for the com.phantom offer service's model.Parameter: one url parameter set, written
// out as JSON through UrlParameterMap.
package com.phantom.model;

public final class Parameter {
    private String aid;
    private String gaid;
    private String type;
    private String typeValue;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getGaid() {
        return gaid;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }
}
