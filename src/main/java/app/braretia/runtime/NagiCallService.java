/*
 * Runs the foreground service that keeps call audio alive. Each start command makes a
 * low-importance channel, builds an ongoing call-category notification and moves the service into
 * the foreground with the microphone type. It then reports the outcome to the ResultReceiver in
 * the intent. If the system refuses, the RuntimeException is caught, the service stops itself and
 * the failure code is sent instead. The service can't be bound.
 */
package app.braretia.runtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/** Keeps call audio alive in the background; NagiCallAudioPlugin starts and stops it. */
public class NagiCallService extends Service {
    static final String CHANNEL_ID = "nagi_call_audio";
    /**
     * The id is fixed, so a repeated start replaces the one notification rather than adding a
     * second.
     */
    private static final int NOTIFICATION_ID = 0x4e414741;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The plugin waits for "ready": 0 once the service is in the foreground, 1 when it can't be.
        ResultReceiver ready = intent == null ? null : intent.getParcelableExtra("ready");
        int code = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Nagi 通话", NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Nagi 通话中")
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .build();
            // This throws when the system refuses a foreground start, for example from the
            // background; CallAudioTest makes it throw an IllegalStateException.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } catch (RuntimeException error) {
            code = 1;
            stopSelf();
        }
        if (ready != null) ready.send(code, null);
        // After killing the service, the system does not recreate it with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
