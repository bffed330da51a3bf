/*
 * Runnable that calls MetricReporter.flushReports; start schedules it every ten seconds.
 */
package com.tencent.tcgsdk.core;

final class FlushReportsTask
    implements Runnable
{
    final MetricReporter reporter;

    FlushReportsTask(MetricReporter metricReporter)
    {
        reporter = metricReporter;
    }

    public final void run()
    {
        reporter.flushReports();
    }
}
