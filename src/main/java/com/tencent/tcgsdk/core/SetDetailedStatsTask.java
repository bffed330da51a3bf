package com.tencent.tcgsdk.core;

/**
 * Runnable that switches whether perf records include the detailed stats.
 */
final class SetDetailedStatsTask
    implements Runnable
{
    final MetricReporter reporter;
    final boolean detailedStats;

    SetDetailedStatsTask(MetricReporter metricReporter, boolean flg)
    {
        reporter = metricReporter;
        detailedStats = flg;
    }

    public final void run()
    {
        reporter.detailedStats = detailedStats;
    }
}
