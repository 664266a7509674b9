/*
 * A started foreground service that keeps high-accuracy location fixes coming in while it runs.
 * onCreate shows an ongoing notification and promotes the service to the foreground, with the
 * location service type on Q and later, and then calls startLocationUpdates. startLocationUpdates
 * gives the fused location client a broadcast PendingIntent limited to this app's package, so each
 * fix arrives as a broadcast rather than as a callback. onDestroy removes the updates through the
 * same client and PendingIntent fields, so it relies on startLocationUpdates having set them.
 * onStartCommand returns START_STICKY, so the system may recreate the service after killing it.
 */
package ru.pribenia.offroadnavigator;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class ServiceGPS extends Service {

    FusedLocationProviderClient mFusedLocationClient;
    PendingIntent locationReceiverPendingIntent;

    private void startMyOwnForeground(){

        // Runs only on Oreo and later, because onCreate calls this method only there. The channel
        // id must match the id given to the notification builder below, or the notification is
        // posted to a channel that does not exist.
        NotificationChannel chan = ServiceGPSHelper.createChannel("ru.my1.mytrue.mypoints", "My fishing points service", NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent("ru.pribenia.offroadnavigator.EditActivity");
        notificationIntent.putExtra("action","SavePoint");

        Notification notification = new NotificationCompat.Builder(this, "ru.my1.mytrue.mypoints")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_place) // notification icon
                .setContentTitle(getString(R.string.obtaining_the_coordinates))
                .setPriority(4)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // From Q on, the helper passes FOREGROUND_SERVICE_TYPE_LOCATION, which declares that the
        // service is kept in the foreground to read location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceGPSHelper.startForeground(this, 777, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(777, notification);
        }

        // Updates are requested only after the service is in the foreground, so location keeps
        // flowing while the app is in the background.
        startLocationUpdates();
    }

    protected LocationRequest createLocationRequest() {

        // High-accuracy priority with a 1000 ms interval, which asks for about one fix per second.
        return new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startMyOwnForeground();
        else{
            // Builder for versions before Oreo, which needs no notification channel.
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_place)
                    .setContentTitle(getString(R.string.obtaining_the_coordinates));
            builder.setCategory(Notification.CATEGORY_SERVICE);
            Notification notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceGPSHelper.startForeground(this, 777, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(777, notification);
            }

            startLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the client and PendingIntent created in startLocationUpdates, which must have run
        // for these fields to be set.
        mFusedLocationClient.removeLocationUpdates(locationReceiverPendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; onCreate then
        // starts updates again.
        return START_STICKY;
    }

    protected void startLocationUpdates() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

        Intent intent  = new Intent("ru.pribenia.offroadnavigator.EditActivity");
        // The explicit package keeps the location broadcast inside this app.
        intent.setPackage(getPackageName());

        // The request code is shared with MapsActivity's constant, which lets the same
        // PendingIntent be matched and reused. FLAG_MUTABLE lets the location service add the
        // location result to the intent, and FLAG_UPDATE_CURRENT updates an existing matching
        // PendingIntent instead of creating a second one.
        locationReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), MapsActivity.LOCATION_JOB_SERVICE_RECEIVER_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Either fine or coarse permission is enough to go on. Updates are skipped only when
        // neither is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission: updates are not requested
            return;
        }


        mFusedLocationClient.requestLocationUpdates(createLocationRequest(),locationReceiverPendingIntent);

    }

}
