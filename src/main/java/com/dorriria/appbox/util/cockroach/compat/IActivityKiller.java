package com.dorriria.appbox.util.cockroach.compat;

import android.os.Message;

/**
 * Finishes an activity for the given lifecycle message.
 */
public interface IActivityKiller {

    /**
     * One method per lifecycle stage; each receives that stage's message.
     */
    void finishLaunchActivity(Message msg);

    void finishResumeActivity(Message msg);

    void finishPauseActivity(Message msg);

    void finishStopActivity(Message msg);
}
