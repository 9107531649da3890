/*
 * Shows and cancels the incoming-call notification that leads into MainActivity.handleCallIntent.
 * Each call id maps to a fixed notification id, so cancel removes what show posted for the same
 * id. Each tap target is a PendingIntent that reopens MainActivity with the call id, mode, version
 * and an action of open, decline or accept. Nothing is shown below Android 8.0, and decline and
 * accept buttons appear only on Android 12 and later through CallStyle.
 */
package app.braretia.runtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class NagiCallNotification {
    /**
     * The EXTRA keys are also read back by MainActivity, so both sides must use the same names.
     */
    static final String CHANNEL_ID = "nagi_calls";
    static final String EXTRA_CALL_ID = "callId";
    static final String EXTRA_CALL_MODE = "callMode";
    static final String EXTRA_CALL_VERSION = "callVersion";
    static final String EXTRA_CALL_ACTION = "callAction";

    private NagiCallNotification() {}

    static void show(Context context, String callId, String callMode, int callVersion) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // The channel is created only when absent, so an existing channel keeps its settings.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Nagi 来电", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Nagi 主动打来的语音或视频电话");
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
        // Any callMode other than "video", null included, takes the second title variant. The
        // notification removes itself after 60,000 ms.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Nagi " + ("video".equals(callMode) ? "视频" : "语音") + "来电")
            .setContentText("接听或拒接")
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(action(context, callId, callMode, callVersion, "open", 1))
            .setFullScreenIntent(action(context, callId, callMode, callVersion, "open", 1), true)
            .setTimeoutAfter(60_000);
        // On older versions only the open intent is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                new android.app.Person.Builder().setName("Nagi").setImportant(true).build(),
                action(context, callId, callMode, callVersion, "decline", 2),
                action(context, callId, callMode, callVersion, "accept", 3)
            ));
        }
        manager.notify(notificationId(callId), builder.build());
    }

    static void cancel(Context context, String callId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Null or empty call ids are ignored.
        if (manager != null && callId != null && !callId.isEmpty()) {
            manager.cancel(notificationId(callId));
        }
    }

    /**
     * The content and full-screen intents both use offset 1 with identical extras, so they share
     * one PendingIntent, while decline and accept use 2 and 3. FLAG_UPDATE_CURRENT refreshes the
     * extras of a matching earlier PendingIntent.
     */
    private static PendingIntent action(Context context, String callId, String callMode, int callVersion, String action, int offset) {
        Intent intent = new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_CALL_ID, callId)
            .putExtra(EXTRA_CALL_MODE, callMode)
            .putExtra(EXTRA_CALL_VERSION, callVersion)
            .putExtra(EXTRA_CALL_ACTION, action);
        // Each action gets its own request code so its PendingIntent is kept apart.
        return PendingIntent.getActivity(
            context,
            notificationId(callId) * 10 + offset,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static int notificationId(String callId) {
        // Equal call ids always give equal notification ids, and a null id gives the constant
        // unchanged.
        return 0x4e414749 ^ (callId == null ? 0 : callId.hashCode());
    }
}
