package com.dormevio.android.corrlinksvideo.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class VersionService {
    private static final String TAG = VersionService.class.getSimpleName();

    private int versionCode;
    private String versionName;

    public VersionService(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.versionName = pInfo.versionName;
            this.versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            this.versionName = "0.0.0.0";
            this.versionCode = 0;
        }
    }

    public String getDisplayVersion() {
        return String.format("%s (%d)", versionName, versionCode);
    }

    public Version getClientVersion() {
        Version result = null;
        try {
            result = Version.TryParse(this.versionName);
        } catch (Exception e) {
            Log.e(TAG, "getClientVersion: ", e);
        }
        return result != null ?  result : new Version(0, 0, 0, 0);
    }
}
