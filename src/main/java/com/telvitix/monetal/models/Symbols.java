/*
 * Shared text symbols; minus is the Unicode minus sign rather than the ASCII hyphen.
 */
package com.telvitix.monetal.models;

public class Symbols {
    public static final String minus = "\u2212";
    public static final String plus = "+";
    public static final String newLine = "\n";
    public static final String tab = "\t";
}
