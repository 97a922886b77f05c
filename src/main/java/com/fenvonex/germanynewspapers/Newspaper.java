/*
 * Holds one global, mutable sort setting that the adapter's list queries read.
 */
package com.fenvonex.germanynewspapers;

public class Newspaper {
    // How lists are sorted: "az" by name, "usage" by counter, anything else in the user's own order
    public static String sortMode = "az";
}
