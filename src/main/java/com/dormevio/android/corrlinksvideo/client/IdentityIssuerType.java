/*
 * Holds one issuer category with a fixed key and name, its lists of identity types and issuers,
 * the defaultType and defaultIssuedBy integers, and a description.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.util.List;

public class IdentityIssuerType {
    public final Integer key;
    public final String name;
    public Integer defaultType;
    public Integer defaultIssuedBy;
    public String description;
    public List<IdentityType> types;
    public List<IdentityIssuedBy> issuedBy;

    public IdentityIssuerType(Integer key, String name) {
        this.key = key;
        this.name = name;
    }
}
