/*
 * Runnable that stores an RTT on a MetricReporter for ReportPerfTask's rtt field.
 */
package com.tencent.tcgsdk.core;

final class SetRttTask
    implements Runnable
{
    final MetricReporter reporter;
    final long rtt;

    SetRttTask(MetricReporter metricReporter, long rtt)
    {
        reporter = metricReporter;
        this.rtt = rtt;
    }

    public final void run()
    {
        reporter.rtt = rtt;
    }
}
