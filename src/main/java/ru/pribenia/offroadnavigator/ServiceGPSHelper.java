/*
 * Static wrappers around platform calls. The channel and foreground calls carry RequiresApi
 * markers for the API level each needs.
 */
package ru.pribenia.offroadnavigator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ServiceGPSHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String channel_id, CharSequence name, int importance) {
        return new NotificationChannel(channel_id, name, importance);
    }

    public static Intent registerReceiver(MapsActivity mapsActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // Forwards to the activity's registerReceiver overload that takes flags, and returns
        // whatever that call returns.
        return mapsActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void startForeground(ServiceGPS serviceGPS, int notificationId, Notification notification, int foregroundServiceType) {
        // The three-argument startForeground, which also records the foreground service type.
        serviceGPS.startForeground(notificationId, notification, foregroundServiceType);
    }
}
