package com.tencent.tcgsdk.core;

/**
 * Runnable that sets the total_trans value for the next perf record.
 */
final class SetTotalTransTask
    implements Runnable
{
    final MetricReporter reporter;
    final int totalTrans;

    SetTotalTransTask(MetricReporter metricReporter, int linkNodeCount)
    {
        reporter = metricReporter;
        totalTrans = linkNodeCount;
    }

    public final void run()
    {
        reporter.totalTrans = totalTrans;
    }
}
