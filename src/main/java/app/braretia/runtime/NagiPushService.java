/*
 * Turns an FCM data message into an incoming-call notification. It reads the call id, mode and
 * version from the message data and passes them to NagiCallNotification.show.
 */
package app.braretia.runtime;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NagiPushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A data message without a call id is ignored, and a missing or unreadable version is 0.
        Map<String, String> data = message.getData();
        String callId = data.get(NagiCallNotification.EXTRA_CALL_ID);
        if (callId == null || callId.isEmpty()) return;
        int callVersion;
        try {
            // Integer.parseInt also throws NumberFormatException on null, so a missing version
            // lands in the same catch.
            callVersion = Integer.parseInt(data.get(NagiCallNotification.EXTRA_CALL_VERSION));
        } catch (NumberFormatException e) {
            callVersion = 0;
        }
        NagiCallNotification.show(this, callId, data.get(NagiCallNotification.EXTRA_CALL_MODE), callVersion);
    }
}
