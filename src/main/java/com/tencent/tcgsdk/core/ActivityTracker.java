/*
 * Turns activity lifecycle callbacks into foreground and background events for one tracked
 * activity. onActivityStarted and onActivityStopped compare the incoming activity by identity with
 * currentActivity, and on a match notify every listener in list order; all other callbacks do
 * nothing.
 */
package com.tencent.tcgsdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ActivityTracker {
    /**
     * Held weakly, so this field alone does not keep the activity from being collected; it is null
     * until assigned.
     */
    WeakReference<Activity> currentActivity;
    /**
     * The callbacks iterate this list directly, so a listener that adds or removes listeners from
     * within onForeground or onBackground makes the iterator throw
     * ConcurrentModificationException.
     */
    final List<ForegroundListener> listeners = new ArrayList();
    final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
        }

        @Override
        public final void onActivityPaused(Activity activity) {
        }

        @Override
        public final void onActivityResumed(Activity activity) {
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            // Events from any other activity are ignored; once the reference is unset or cleared,
            // getCurrentActivity returns null, which no delivered activity matches.
            if (ActivityTracker.this.getCurrentActivity() == activity) {
                for (ForegroundListener foregroundListener : ActivityTracker.this.listeners) {
                    foregroundListener.onForeground();
                }
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            if (ActivityTracker.this.getCurrentActivity() == activity) {
                for (ForegroundListener foregroundListener : ActivityTracker.this.listeners) {
                    foregroundListener.onBackground();
                }
            }
        }
    };

    final Activity getCurrentActivity() {
        WeakReference<Activity> weakReference = this.currentActivity;
        if (weakReference == null) {
            return null;
        }
        return weakReference.get();
    }

    public interface ForegroundListener {
        void onBackground();

        void onForeground();
    }
}
