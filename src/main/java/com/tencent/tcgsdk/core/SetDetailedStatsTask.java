/*
 * Runnable that stores the detailedStats flag, which decides whether ReportPerfTask adds frame,
 * packet and delay fields.
 */
package com.tencent.tcgsdk.core;

final class SetDetailedStatsTask
    implements Runnable
{
    final MetricReporter reporter;
    final boolean detailedStats;

    SetDetailedStatsTask(MetricReporter metricReporter, boolean detailedStats)
    {
        reporter = metricReporter;
        this.detailedStats = detailedStats;
    }

    public final void run()
    {
        reporter.detailedStats = detailedStats;
    }
}
