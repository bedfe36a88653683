package com.dormevio.android.corrlinksvideo.client;

import android.content.Context;

import java.io.IOException;

public class UpgradeService extends HttpClientService {

    public UpgradeService(Context context) {
        super(context);
    }

    /**
     * Posts the request as JSON to api/Upgrade and parses the reply into the response type.
     */
    public UpgradeCheckResponse check(UpgradeCheckRequest request) throws IOException {
        String json = serialize(request);

        String response = post(getURL("api/Upgrade"), json);

        return deserialize(response, UpgradeCheckResponse.class);
    }
}
