/*
 * Holds the flavor name strings; matches returns true only for the exact string "totaline" and
 * false for null.
 */
package com.rensadex.Onyx;

public class ProductFlavor {
    public static String ONYX = "onyx";
    public static String TOTALINE = "totaline";
    public static String FAST = "fast";
    public static String ONYX_CML = "onyx_cml";
    public static String CARRIER_CML = "carrier_cml";
    public static String MIZCO = "mizco";

    public static boolean matches(String flavor) {
        return "totaline".equals(flavor);
    }
}
