package com.dormevio.android.corrlinksvideo.common;

public class DefaultSettings {
    public static ApplicationMode getApplicationMode() {
        return ApplicationMode.PRODUCTION;
    }

    public static Boolean getAllowRecordingSetting() {
        return false;
    }

    public static String getHelpIndexUrlSetting() {
        return "https://files.videohelp.example/videofaq/HelpFileIndex.pdf";
    }

    public static String getInternetSpeedHelpUrlSetting() {
        return "https://files.videohelp.example/videofaq/SlowNetwork.pdf";
    }

    public static String getNatHelpUrlSetting() {
        return "https://files.videohelp.example/videofaq/FirewallNATHelp.pdf";
    }

    public static String getTermsOfUseUrlSetting() {
        return "https://www.videohelp.example/VideoTermsOfUse.aspx";
    }

    public static String getYouTubeChannelUrlSetting() {
        return "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
    }
}
