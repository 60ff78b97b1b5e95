/*
 * Root object Gson fills from the magazine configuration JSON: one environment block plus a list
 * of recommendations.
 */
package com.evririo.magazinesdk.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MagazineConfig {
    @SerializedName("environment")
    public EnvironmentConfig environment;
    @SerializedName("recommendations")
    public List<Recommendation> recommendations;
}
