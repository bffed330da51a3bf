/*
 * Runnable that stores a total_trans count; ReportPerfTask sends a nonzero count once and then
 * resets it to zero.
 */
package com.tencent.tcgsdk.core;

final class SetTotalTransTask
    implements Runnable
{
    final MetricReporter reporter;
    final int totalTrans;

    SetTotalTransTask(MetricReporter metricReporter, int totalTrans)
    {
        reporter = metricReporter;
        this.totalTrans = totalTrans;
    }

    public final void run()
    {
        reporter.totalTrans = totalTrans;
    }
}
