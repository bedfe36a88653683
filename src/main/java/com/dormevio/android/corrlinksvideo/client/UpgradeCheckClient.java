/*
 * Asks the server whether an upgrade is needed. The request is converted to JSON, posted to
 * api/Upgrade through UtilityService, and the reply is parsed back with JsonService. Any Exception
 * along the way becomes a response whose stopInformation carries the localized
 * upgrade-check-failed message.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.content.Context;
import android.util.Log;

import com.dormevio.android.corrlinksvideo.R;

@SuppressWarnings("WeakerAccess")
public class UpgradeCheckClient {

    private static final String TAG = "UpgradeCheckClient";

    private final Context context;

    public UpgradeCheckClient(Context context) {
        this.context = context;
    }

    @SuppressWarnings("UnusedReturnValue")
    public UpgradeCheckResponse check(UpgradeCheckRequest upgradeCheckRequest) {
        Log.i(TAG, "Upgrade Check Request: " + upgradeCheckRequest);
        try {
            String content = JsonService.getInstance().toJson(upgradeCheckRequest);
            String response = UtilityService.getInstance(context).getHttpPost("api/Upgrade", content);
            UpgradeCheckResponse upgradeCheckResponse = JsonService.getInstance().fromJson(response, UpgradeCheckResponse.class);
            Log.i(TAG, " Upgrade Check Response: " + upgradeCheckResponse);
            return upgradeCheckResponse;
        } catch (Exception e) {
            Log.e(TAG, "Error checking for upgrade: " + e.getMessage(), e);
            UpgradeCheckResponse upgradeCheckResponse = new UpgradeCheckResponse();
            upgradeCheckResponse.stopInformation = new StopInformation();
            upgradeCheckResponse.stopInformation.message = context.getString(R.string.upgrade_check_failed);
            return upgradeCheckResponse;
        }
    }
}
