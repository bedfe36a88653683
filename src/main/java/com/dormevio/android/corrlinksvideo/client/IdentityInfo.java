/*
 * Plain data holder for one identity document: type, number, issuer, issuer type and description.
 */
package com.dormevio.android.corrlinksvideo.client;

public class IdentityInfo {
    public Integer type;
    public String number;
    public Integer issuedBy;
    public Integer issuerType;
    public String description;
}
