package com.dormevio.android.corrlinksvideo.common;

public class Version implements Comparable<Version> {

    public final int major;
    public final int minor;
    public final int build;
    public final int revision;

    public Version(int major, int minor, int build, int revision) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    /**
     * Parse a version from a string.
     */
    public static Version TryParse(String version) {
        Version result;
        if (version == null || version.length() == 0) {
            result = null;
        } else {
            int plusIndex = version.indexOf('+');
            String numericPart = plusIndex > 0 ? version.substring(0, plusIndex) : version;
            String[] parts = numericPart.split("\\.");


            if (parts.length > 4) {
                result = null;
            } else {
                int major = 0;
                int minor = 0;
                int build = 0;
                int revision = 0;

                if (parts.length > 0) {
                    Integer part0 = Integer.valueOf(parts[0]);
                    if (part0 == null) {
                        return null;
                    }
                    major = part0.intValue();
                }

                if (parts.length > 1) {
                    Integer part1 = Integer.valueOf(parts[1]);
                    if (part1 == null) {
                        return null;
                    }
                    minor = part1.intValue();
                }

                if (parts.length > 2) {
                    Integer part2 = Integer.valueOf(parts[2]);
                    if (part2 == null) {
                        return null;
                    }
                    build = part2.intValue();
                }

                if (parts.length > 3) {
                    Integer part3 = Integer.valueOf(parts[3]);
                    if (part3 == null) {
                        return null;
                    }
                    revision = part3.intValue();
                }

                result = new Version(major, minor, build, revision);
            }
        }
        return result;
    }

    @Override
    public int compareTo(Version that) {
         if (this.major != that.major) {
             return this.major <= that.major ? -1 : 1;
         }
           
         if (this.minor != that.minor) {
             return this.minor <= that.minor ? -1 : 1;
         }
           
         if (this.build != that.build) {
             return this.build <= that.build ? -1 : 1;
         }
           
         if (this.revision != that.revision) {
             return this.revision <= that.revision ? -1 : 1;
         }
    	
         return 0;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof Version))
            return false;
        return this.compareTo((Version) that) == 0;
    }

    /**
     * Packs the low bits of major (4), minor (8), build (8) and revision (12) into one int.
     */
    @Override
    public int hashCode() {
        return ((this.major & 0xF) << 28) | ((this.minor & 0xFF) << 20) | ((this.build & 0xFF) << 12) | (this.revision & 0xFFF);
    }

    @Override
    public String toString() {
        return this.major + "." + this.minor + "." + this.build + "." + this.revision;
    }
}
