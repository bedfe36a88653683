/*
 * Identity type option with a fixed key and name, a description and a nullable descriptionNeeded
 * flag.
 */
package com.dormevio.android.corrlinksvideo.client;

public class IdentityType {
    public final Integer key;
    public final String name;
    public String description;
    public Boolean descriptionNeeded;

    public IdentityType(Integer key, String name) {
        this.key = key;
        this.name = name;
    }
}
