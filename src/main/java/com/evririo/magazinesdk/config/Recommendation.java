/*
 * Gson-mapped recommendation entry; data holds an embedded JSON string that consumers such as
 * ShortcutConfig parse with Gson.
 */
package com.evririo.magazinesdk.config;

import com.google.gson.annotations.SerializedName;

public final class Recommendation {
    @SerializedName("name")
    public String name;
    @SerializedName("enable")
    public boolean enabled;
    @SerializedName("data")
    public String data;
    @SerializedName("dataType")
    public String dataType;
}
