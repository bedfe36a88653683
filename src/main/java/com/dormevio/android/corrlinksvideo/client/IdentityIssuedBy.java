/*
 * Key and name of one issuing option, both fixed at construction, plus a mutable description.
 */
package com.dormevio.android.corrlinksvideo.client;

public class IdentityIssuedBy {
    public final Integer key;
    public final String name;
    public String description;

    public IdentityIssuedBy(Integer key, String name) {
        this.key = key;
        this.name = name;
    }
}
