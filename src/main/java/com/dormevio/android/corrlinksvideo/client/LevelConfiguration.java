/*
 * Settings for a level value: whether to show it, whether to force the default, the default Double
 * and a description.
 */
package com.dormevio.android.corrlinksvideo.client;

public class LevelConfiguration {
	public Boolean showLevel;
	public Boolean forceDefaultLevel;
	public Double defaultLevel;
    public String description;
}
