/*
 * Data holder grouping the list of selectable issuer types with a description and a message.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.util.List;

public class IdentityInfoSupport {
    public List<IdentityIssuerType> issuerTypes;
    public String description;
    public String message;
}
