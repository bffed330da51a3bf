/*
 * Runnable that stores the key flushReports uses to compute the sig query parameter on bulk posts.
 */
package com.tencent.tcgsdk.core;

final class SetSignKeyTask
    implements Runnable
{
    final MetricReporter reporter;
    final String signKey;

    SetSignKeyTask(MetricReporter metricReporter, String key)
    {
        reporter = metricReporter;
        signKey = key;
    }

    public final void run()
    {
        reporter.signKey = signKey;
    }
}
