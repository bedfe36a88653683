/*
 * Keeps app-wide settings and performs the plain HTTP requests, as one shared instance per
 * process. The server address is built in steps: the stored application mode and development
 * server name feed getRootURL, getURL resolves a path against that root, and getHttpPost and
 * getHttpGet connect to the result through openConnection, which adds timeouts and headers. Help
 * and terms URLs live in the same preferences file, fall back to DefaultSettings when unset, and
 * can be refreshed from a documentation configuration. getInstance(Context) must run once before
 * the no-argument getInstance can be used.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dormevio.android.corrlinksvideo.common.ApplicationMode;
import com.dormevio.android.corrlinksvideo.common.DefaultSettings;
import com.dormevio.android.corrlinksvideo.common.Logger;
import com.dormevio.android.corrlinksvideo.common.VersionService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class UtilityService
{
    /**
     * These key strings name entries in the preferences file; changing one makes values users
     * already saved under the old key unreachable.
     */
    private static final String APPLICATION_MODE_SETTING = "applicationMode";
    private static final String SETTINGS_NAME = "Corrlinks";
    private static final String DEVELOPMENT_MODE_SERVER_NAME_SETTING = "developmentModeServerName";
    private static final String YouTubeChannelUrlSetting = "youTubeChannelUrlSetting";
    private static final String TermsOfUseUrlSetting = "termsOfUseUrlSetting";
    private static final String NatHelpUrlSetting = "natHelpUrlSetting";
    private static final String InternetSpeedHelpUrlSetting = "internetSpeedHelpUrlSetting";
    private static final String HelpIndexUrlSetting = "helpIndexUrlSetting";
    private static final String TAG = "UtilityService";

    /**
     * Set by the first getInstance(Context) call and kept for the life of the process.
     */
    private static UtilityService instance;

    private final Context context;

    public Boolean testMode = false;

    private final SharedPreferences settings;

    /**
     * Kept in memory only, unlike the preference-backed values, so it is gone when the process
     * ends.
     */
    private LoginViewLoginData loginData;
    /**
     * Milliseconds, used for both the connect and the read timeout, so a request can wait 60 s to
     * connect and 60 s per read.
     */
    private static final int defaultTimeout = 60000;
    /**
     * Filled by the first successful getPackageInfo call and reused after that.
     */
    private PackageInfo packageInfo;
    /**
     * Kept in memory only, so it starts as false in each new process.
     */
    private boolean firewallEnabled;

    public boolean isFirewallEnabled() {
        return firewallEnabled;
    }

    public void setFirewallEnabled(boolean firewallEnabled) {
        this.firewallEnabled = firewallEnabled;
    }

    private UtilityService(Context context)
    {
        this.context = context;

        // MODE_PRIVATE keeps the file to this app; every setting getter and setter below reads or
        // writes this one file.
        settings = this.context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    public static UtilityService getInstance(Context context)
    {
        if (instance == null)
        {
            // The application context is kept instead of the caller's, so the instance does not
            // hold an Activity alive; contexts passed on later calls are ignored.
            instance = new UtilityService(context.getApplicationContext());
        }

        return instance;
    }

    public static UtilityService getInstance()
    {
        if (instance == null)
        {
            // Code that cannot supply a Context relies on some earlier getInstance(Context) call
            // in the same process.
            throw new RuntimeException("You must call getInstance(Context) before calling this method.");
        }

        return instance;
    }

    /**
     * Every returned URL ends in a slash, so getURL appends relative paths to it instead of
     * replacing the last path segment.
     */
    public URL getRootURL(ApplicationMode applicationMode, String developmentModeServerName) throws MalformedURLException {
        switch (applicationMode) {
            case PRODUCTION:
                return new URL("https://broker.corrlinks.com/");
            case TEST:
                return new URL("https://brokertest.corrlinks.com/");
            case DEVELOPMENT:
                // Through setDevelopmentModeServerName an empty name is never stored and the
                // getter falls back to a default, so this https branch is reached only when a
                // caller passes an empty name directly, as getHttpGet allows.
                if (TextUtils.isEmpty(developmentModeServerName)) {
                    return new URL("https://brokertest.devbroker.example/");
                }
                // A name containing a dot is used as the whole host over plain http on the default
                // port; the stored default name has a dot, so it takes this branch, not the
                // empty-name one.
                if (developmentModeServerName.contains(".")) {
                    return new URL(String.format("http://%s/", developmentModeServerName));
                }
                // A bare name such as "alpha" becomes a host on the development domain at port
                // 49729, also over plain http.
                return new URL(String.format("http://%s.devbroker.example:49729/", developmentModeServerName));
            default:
                // Reached only for a mode with no case above; a null mode throws
                // NullPointerException at the switch instead.
                throw new RuntimeException("Invalid ApplicationMode: " + applicationMode);
        }
    }

    /**
     * Resolves path as a relative reference: "api/Upgrade" on a root ending in a slash gives the
     * root followed by api/Upgrade, and an empty path gives the root itself, which is how
     * UpgradeService gets its base URL.
     */
    protected URL getURL(String path) throws MalformedURLException {
        return new URL(getRootURL(getApplicationMode(), getDevelopmentModeServerName()), path);
    }

    /**
     * True only when an active network exists, is connected and is Wi-Fi; no active network,
     * mobile data or any other type gives false.
     */
    public static boolean connectedWifi(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = (activeNetwork != null &&
                activeNetwork.isConnected());

        boolean isWiFi = isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        return isWiFi;
    }

    /**
     * Posts json to path on the stored server and returns the whole response body as text.
     */
    public String getHttpPost(String path, String json) throws IOException {
        HttpURLConnection connection = null;
        // Counts UTF-8 bytes, not characters: {"a":"é"} is 9 characters but 10 bytes. A null body
        // counts as 0.
        int contentLength = getContentLength(json);

        try {
            URL url = getURL(path);

            Log.i(TAG, "Http Post - url: " + url);

            connection = openConnection(url);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            connection.setDoInput(true);
            connection.setDoOutput(true);

            // A null or empty body writes nothing, so the request goes out with Content-Length 0.
            if (contentLength > 0) {
                // Getting the output stream connects, so the method and headers must be set before
                // this; writeOutputStream closes the stream, which flushes the body before the
                // response is read.
                writeOutputStream(connection.getOutputStream(), json);
            }

            // Has no effect when the body write above already connected; for an empty body this is
            // what opens the connection.
            connection.connect();

            int responseCode = connection.getResponseCode();

            // Status 400 and above ends in an unchecked RuntimeException, not an IOException, so a
            // catch for IOException alone will not take it, and the body is not read.
            if (responseCode >= 400) {
                throw new RuntimeException("Invalid status from server: " + responseCode);
            }

            // Retrieve data from the HTTP response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            connection.getInputStream()
                    )
            );

            // readLine drops line endings, so re-adding "\n" turns "\r\n" into "\n" and gives even
            // a one-line body a trailing newline. The reader uses the platform default charset.
            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }

            reader.close();

            return builder.toString();
        } finally {
            // Runs on success and on every exception, so the connection is released even when the
            // status check throws.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    Logger.debug(TAG, "Unable to close connection", ex);
                }
            }
        }
    }

    /**
     * Works like getHttpPost without a body; passing a mode lets a caller reach a server other
     * than the stored one without saving anything.
     */
    public String getHttpGet(ApplicationMode applicationMode, String developmentModeServerName, String path) throws IOException {
        HttpURLConnection connection = null;

        try {
            // Without a mode given, the server comes from the stored settings.
            connection = openConnection(applicationMode == null ? getURL(path)
                    : new URL(getRootURL(applicationMode, developmentModeServerName), path));

            connection.setRequestMethod("GET");
            // A GET carries no body, so the length is 0 and doOutput stays off.
            connection.setRequestProperty("Content-Length", String.valueOf(0));
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            connection.setDoInput(true);

            connection.connect();

            int responseCode = connection.getResponseCode();

            if (responseCode >= 400) {
                throw new RuntimeException("Invalid status from server: " + responseCode);
            }

            // Retrieve data from the HTTP response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            connection.getInputStream()
                    )
            );

            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }

            reader.close();

            return builder.toString();
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    Logger.debug(TAG, "Unable to close connection", ex);
                }
            }
        }
    }

    private int getContentLength(String json) {
        if (json == null) {
            return 0;
        }

        return json.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Gives every request the same setup: no caches, no user interaction, the shared timeouts, and
     * language and client headers.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(defaultTimeout);
        connection.setReadTimeout(defaultTimeout);
        // Only the language code is sent, such as "en" for an English-US locale, without the
        // country.
        connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

        try {
            // If building the agent string fails, the request still goes out without this
            // User-Agent; the failure is only logged at debug level.
            connection.setRequestProperty("User-Agent", getUserAgent(this.context));
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.debug(TAG, "Unable to setup user agent string", ex);
        }

        return connection;
    }

    /**
     * Writes UTF-8 so the bytes sent match what getContentLength counted; closing the buffered
     * writer flushes it and closes the connection's output stream too.
     */
    private void writeOutputStream(OutputStream outputStream, String str) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

        BufferedWriter writer = new BufferedWriter(out);

        writer.write(str);

        writer.close();
    }

    /**
     * Example: client version 2.1 on model X1 with Android 13 and locale en_US gives ".../2.1 (X1;
     * Android 13; en_US)". A null model or release becomes "Unknown" or "0".
     */
    private static String getUserAgent(Context context) throws PackageManager.NameNotFoundException {
        VersionService versionService = new VersionService(context);

        String model = Build.MODEL;

        if (model == null) {
            model = "Unknown";
        }

        String version = Build.VERSION.RELEASE;

        if (version == null) {
            version = "0";
        }

        String userAgent = "CorrVideoClientAndroid/%s (%s; Android %s; %s)";

        return String.format(userAgent, versionService.getClientVersion().toString(), model, version, Locale.getDefault());
    }

    /**
     * With nothing stored the DefaultSettings mode is used; a stored string that names no constant
     * makes valueOf throw IllegalArgumentException.
     */
    public ApplicationMode getApplicationMode()
    {
        ApplicationMode defaultApplicationMode = DefaultSettings.getApplicationMode();

        return ApplicationMode.valueOf(
                settings.getString(
                        APPLICATION_MODE_SETTING,
                        defaultApplicationMode.toString()
                )
        );
    }

    /**
     * Stores the mode's toString(), which getApplicationMode parses back with valueOf; apply()
     * updates the in-memory values at once and writes to disk in the background, so a getURL right
     * after already sees the new server.
     */
    public void setApplicationMode(ApplicationMode applicationMode)
    {
        Logger.debug(TAG, "Setting applicationMode to %s", applicationMode.toString());

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(APPLICATION_MODE_SETTING, applicationMode.toString());

        editor.apply();
    }

    /**
     * Never empty when set through setDevelopmentModeServerName, because an empty name removes the
     * key and this default takes over.
     */
    public String getDevelopmentModeServerName() {
        return settings.getString(DEVELOPMENT_MODE_SERVER_NAME_SETTING, getDefaultDevelopmentModeServerName());
    }

    public String getDefaultDevelopmentModeServerName() {
        return "brokertest.devbroker.example";
    }

    public void setDevelopmentModeServerName(String serverName) {
        Logger.debug(TAG, "Setting development mode server name to '%s'", serverName);

        SharedPreferences.Editor editor = settings.edit();

        if (TextUtils.isEmpty(serverName)) {
            editor.remove(DEVELOPMENT_MODE_SERVER_NAME_SETTING);
        } else {
            editor.putString(DEVELOPMENT_MODE_SERVER_NAME_SETTING, serverName);
        }

        editor.apply();
    }

    public LoginViewLoginData getLoginViewLoginData() {
        return loginData;
    }

    public void setLoginViewLoginData(LoginViewLoginData loginData) {
        this.loginData = loginData;
    }

    /**
     * Each URL getter returns the stored value or, when the key is absent, the matching
     * DefaultSettings value; each setter stores one key.
     */
    public String getYouTubeChannelUrlSetting()
    {
        String defaultUrl = DefaultSettings.getYouTubeChannelUrlSetting();

        return settings.getString(YouTubeChannelUrlSetting, defaultUrl);
    }

    public void setYouTubeChannelUrlSetting(String url)
    {
        Logger.debug(TAG, "Setting YouTube Channel Url to %s", url);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(YouTubeChannelUrlSetting, url);

        editor.apply();
    }

    public String getTermsOfUseUrlSetting()
    {
        String defaultUrl = DefaultSettings.getTermsOfUseUrlSetting();

        return settings.getString(TermsOfUseUrlSetting, defaultUrl);
    }

    public void setTermsOfUseUrlSetting(String url)
    {
        Logger.debug(TAG, "Setting termsOfUseUrlSetting to %s", url);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(TermsOfUseUrlSetting, url);

        editor.apply();
    }

    public String getNatHelpUrlSetting()
    {
        String defaultUrl = DefaultSettings.getNatHelpUrlSetting();

        return settings.getString(NatHelpUrlSetting, defaultUrl);
    }

    public void setNatHelpUrlSetting(String url)
    {
        Logger.debug(TAG, "Setting natHelpUrlSetting to %s", url);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(NatHelpUrlSetting, url);

        editor.apply();
    }

    public String getInternetSpeedHelpUrlSetting()
    {
        String defaultUrl = DefaultSettings.getInternetSpeedHelpUrlSetting();

        return settings.getString(InternetSpeedHelpUrlSetting, defaultUrl);
    }

    public void setInternetSpeedHelpUrlSetting(String url)
    {
        Logger.debug(TAG, "Setting internetSpeedHelpUrlSetting to %s", url);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(InternetSpeedHelpUrlSetting, url);

        editor.apply();
    }

    public String getHelpIndexUrlSetting()
    {
        String defaultUrl = DefaultSettings.getHelpIndexUrlSetting();

        return settings.getString(HelpIndexUrlSetting, defaultUrl);
    }

    public void setHelpIndexUrlSetting(String url)
    {
        Logger.debug(TAG, "Setting helpIndexUrlSetting to %s", url);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(HelpIndexUrlSetting, url);

        editor.apply();
    }

    /**
     * Returns null without showing anything when the fragment has no FragmentManager, as when it
     * is not attached.
     */
    public DialogFragment showDialog(Fragment fragment, String tag, DialogFragment dialog) {
        FragmentManager fragmentManager = fragment.getFragmentManager();

        if (fragmentManager == null) {
            return null;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment existingFragment = fragmentManager.findFragmentByTag(tag);

        // Remove any fragment that might already exist and has this tag
        if (existingFragment != null) {
            fragmentTransaction.remove(existingFragment);
        }

        // Add the transaction to the back stack so this can be undone
        fragmentTransaction.addToBackStack(null);

        // show() adds the dialog to this transaction and commits it, so the removal above and the
        // add take effect together and no two dialogs share the tag.
        dialog.show(fragmentTransaction, tag);

        return dialog;
    }

    /**
     * A lookup that throws leaves the cache empty, so the next call tries again.
     */
    public PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        if (packageInfo == null) {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }

        return packageInfo;
    }

    /**
     * Falls back to "0.0" when the package lookup fails.
     */
    public String getVersionName() {
        try {
            return getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "0.0";
        }
    }

    /**
     * Falls back to 0 when the package lookup fails.
     */
    public int getVersionCode() {
        try {
            return getPackageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            return 0;
        }
    }

    /**
     * For example, versionName 1.4 and versionCode 27 give "1.4 (27)".
     */
    public String getApplicationVersion() {
        return String.format("%s (%d)", getVersionName(), getVersionCode());
    }

    /**
     * A null configuration leaves every setting as it is; only the internet speed, NAT and terms
     * URLs are updated, and the YouTube and help index settings are left alone.
     */
    public void updateFromDocumentationConfiguration(DocumentationConfiguration documentationConfiguration) {
        if (documentationConfiguration != null) {
            if (documentationConfiguration.internetSpeedHelpUrl != null) {
                setInternetSpeedHelpUrlSetting(documentationConfiguration.internetSpeedHelpUrl);
            } else {
                // Passing null to putString removes the key, so the getter then returns the
                // DefaultSettings value instead of null.
                setInternetSpeedHelpUrlSetting(null);
            }

            if (documentationConfiguration.natHelpUrl != null) {
                setNatHelpUrlSetting(documentationConfiguration.natHelpUrl);
            } else {
                setNatHelpUrlSetting(null);
            }

            if (documentationConfiguration.termsOfUseUrl != null) {
                setTermsOfUseUrlSetting(documentationConfiguration.termsOfUseUrl);
            } else {
                setTermsOfUseUrlSetting(null);
            }
        }
    }
}
