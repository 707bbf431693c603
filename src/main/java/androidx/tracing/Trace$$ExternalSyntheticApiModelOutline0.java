/*
 * Static helpers that each forward one Android framework call to the job service, activity or
 * foreground service passed in, returning whatever that call returns and keeping no state.
 */
package androidx.tracing;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.foreground.SystemForegroundService;

import com.peldetor.id.owner.MainActivity;

public final class Trace$$ExternalSyntheticApiModelOutline0 {

    public static Application m(SystemJobService paramSystemJobService) {
        return paramSystemJobService.getApplication();
    }

    /**
     * Named apart from the first method because Java cannot overload on return type alone, and
     * both take only a SystemJobService.
     */
    public static Context m_2(SystemJobService paramSystemJobService) {
        return paramSystemJobService.getApplicationContext();
    }

    /**
     * The int goes to registerReceiver as its flags argument.
     */
    public static Intent m(MainActivity paramContext, BroadcastReceiver paramBroadcastReceiver, IntentFilter paramIntentFilter, int paramInt) {
        return paramContext.registerReceiver(paramBroadcastReceiver, paramIntentFilter, paramInt);
    }

    /**
     * The boolean is jobFinished's reschedule flag.
     */
    public static void m(SystemJobService paramJobService, JobParameters paramJobParameters, boolean paramBoolean) {
        paramJobService.jobFinished(paramJobParameters, paramBoolean);
    }

    /**
     * Arguments are notification id, notification and foreground service type.
     */
    public static void m(SystemForegroundService paramService, int paramInt1, Notification paramNotification, int paramInt2) {
        paramService.startForeground(paramInt1, paramNotification, paramInt2);
    }
}
