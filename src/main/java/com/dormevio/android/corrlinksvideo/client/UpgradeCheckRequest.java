/*
 * JSON body for the upgrade check, with one field sent as installedVersion; toString supplies the
 * text logged for each request.
 */
package com.dormevio.android.corrlinksvideo.client;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"unused", "FieldCanBeLocal", "WeakerAccess"})
public class UpgradeCheckRequest {

    @SerializedName("installedVersion")
    public String installedVersion;

    @Override
    public String toString() {
        return "UpgradeCheckRequest{" +
                "installedVersion='" + installedVersion + '\'' +
                '}';
    }
}
