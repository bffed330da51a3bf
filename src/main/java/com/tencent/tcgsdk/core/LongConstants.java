/*
 * Holds a boxed Long one, used by MetricReporter error counters.
 */
package com.tencent.tcgsdk.core;

public final class LongConstants
{
    public static final Long ONE = Long.valueOf(1L);
}
