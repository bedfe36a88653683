/*
 * Immutable holder of an upgrade's location, version and mandatory flag, all set once in the
 * constructor.
 */
package com.dormevio.android.corrlinksvideo.client;

public class OptionalUpgradeInformation {
  public final String updateLocation;
  public final String version;
  public final Boolean isMandatory;

  public OptionalUpgradeInformation(String updateLocation, String version, Boolean isMandatory) {
    this.updateLocation = updateLocation;
    this.version = version;
    this.isMandatory = isMandatory;
  }

  @Override
  public String toString() {
    // Prints isMandatory first, then updateLocation and version, each in single quotes; null
    // fields print as null.
    return "OptionalUpgradeInformation{" +
        "isMandatory=" + isMandatory +
        ", updateLocation='" + updateLocation + '\'' +
        ", version='" + version + '\'' +
        '}';
  }
}
