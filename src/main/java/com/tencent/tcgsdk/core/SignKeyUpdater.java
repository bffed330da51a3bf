/*
 * Stores a new sign key on the reporter when run. Uploads that FlushLogsTask builds afterwards are
 * signed with it if it is not empty.
 */
package com.tencent.tcgsdk.core;

final class SignKeyUpdater implements Runnable {
    final String key;
    final LogReporter reporter;

    SignKeyUpdater(LogReporter logReporter, String key) {
        this.reporter = logReporter;
        this.key = key;
    }

    @Override
    public final void run() {
        this.reporter.signKey = this.key;
    }
}
