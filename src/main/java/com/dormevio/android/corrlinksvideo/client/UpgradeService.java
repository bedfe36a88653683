/*
 * Sends an upgrade check to the server: check serializes the request to JSON, posts it to the
 * api/Upgrade path and parses the reply as UpgradeCheckResponse. baseURL supplies the root, taken
 * from UtilityService's stored settings.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class UpgradeService extends HttpClientService {

    public UpgradeService(Context context) {
        super(context);
    }

    /** The server the app is set to, as UtilityService has it. */
    @Override
    protected URL baseURL() throws MalformedURLException {
        return UtilityService.getInstance(context).getURL("");
    }

    public UpgradeCheckResponse check(UpgradeCheckRequest request) throws IOException {
        String json = serialize(request);

        String response = post(getURL("api/Upgrade"), json);

        return deserialize(response, UpgradeCheckResponse.class);
    }
}
