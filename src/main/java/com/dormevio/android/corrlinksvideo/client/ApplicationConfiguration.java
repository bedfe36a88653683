/*
 * Holds the app's configuration: speaker and microphone levels, documentation links, a close-out
 * grace time in seconds and a description.
 */
package com.dormevio.android.corrlinksvideo.client;

public class ApplicationConfiguration {
    public LevelConfiguration speakerVolume;
    public LevelConfiguration microphoneLevel;
    public DocumentationConfiguration documentation;
    public Integer closeOutGraceTimeSeconds;
    public String description;
}
