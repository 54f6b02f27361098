/*
 * Holds one shared string constant for stop marker names.
 */
package com.alsanix.android.util;

public class MYTCustomMarkerUtil {

    /**
     * Marker name of a stop that has no custom marker.
     */
    public static final String NONE = "none";
}
