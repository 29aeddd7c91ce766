/*
 * Holds a string value and a map of custom key-value data through plain getters and setters,
 * storing the passed references without copying or checks.
 */
package com.dorvero.android.ads.api;

import java.util.Map;

public class ExtraData {
    private String value;
    private Map<String, String> customData;


    public String getValue(){
        return value;
    }

    public void setValue(String value){
        this.value = value;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

}
