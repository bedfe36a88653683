/*
 * Calls the server at the base URL set in UtilityService. check() posts to the IdentityInfo
 * endpoint and deserializes the reply into IdentityInfoSupport.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class FutureSessionService extends HttpClientService {

    public FutureSessionService(Context context) {
        super(context);
    }

    /** The server the app is set to, as UtilityService has it. */
    @Override
    protected URL baseURL() throws MalformedURLException {
        return UtilityService.getInstance(context).getURL("");
    }

    public IdentityInfoSupport check() throws IOException {
        // The path is resolved against baseURL(); the post sends a null body, and any IOException
        // goes to the caller.
        URL url = getURL("api/FutureSession/IdentityInfo");
        String jsonResponse = post(url, null);
        IdentityInfoSupport supportDetails = deserialize(jsonResponse, IdentityInfoSupport.class);
        return supportDetails;
    }
}
