/*
 * Holds the two parts of an upgrade-check reply, optional upgrade details and stop information,
 * and prints both in toString.
 */
package com.dormevio.android.corrlinksvideo.client;

public class UpgradeCheckResponse {

    public OptionalUpgradeInformation optionalUpgradeInformation;

    public StopInformation stopInformation;

    @Override
    public String toString() {
        return "UpgradeCheckResponse{" +
                "optionalUpgradeInformation=" + optionalUpgradeInformation +
                ", stopInformation=" + stopInformation +
                '}';
    }
}
