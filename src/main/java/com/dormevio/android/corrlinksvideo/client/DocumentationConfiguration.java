/*
 * Holds the help and terms-of-use links and a description from the configuration.
 */
package com.dormevio.android.corrlinksvideo.client;

public class DocumentationConfiguration {
    public String termsOfUseUrl;
    public String internetSpeedHelpUrl;
    public String natHelpUrl;
    public String description;
}
