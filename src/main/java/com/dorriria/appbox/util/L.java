/*
 * Holds the system line separator, read once from the line.separator property when the class
 * loads.
 */
package com.dorriria.appbox.util;

/**
 * 日志常量
 */
public class L {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
