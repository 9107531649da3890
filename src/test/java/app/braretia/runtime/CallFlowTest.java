/*
 * Tests the incoming-call path end to end. A data message fed to NagiPushService posts a
 * notification, and the intents behind its content, decline and answer actions are checked. Those
 * intents are then delivered to MainActivity, either to a running app or as the launch intent of a
 * cold start. What reaches the page is read through WebLayer after the page adds a callAction
 * listener on NagiPush.
 */
package app.braretia.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    /** An incoming-call data message, as FCM hands it to the app's messaging service. */
    private static void push(String callId, String callVersion) {
        Bundle data = new Bundle();
        // callId is left out when null, which exercises the service's early return.
        if (callId != null) data.putString("callId", callId);
        data.putString("callMode", "video");
        // The version is passed as a string, so a non-numeric value exercises the parse fallback.
        data.putString("callVersion", callVersion);
        // Each message gets a fresh service, with the Bundle wrapped as FCM's RemoteMessage.
        Robolectric.buildService(NagiPushService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /** What the system starts when the user taps: the intent behind the notification's action. */
    private static Intent tap(String extra) {
        Notification notification = notifications().getAllNotifications().get(0);
        // A null extra means a tap on the notification body; otherwise it is the PendingIntent
        // stored under that extra, the decline or answer action.
        PendingIntent action = extra == null ? notification.contentIntent : notification.extras.getParcelable(extra, PendingIntent.class);
        // The shadow gives the Intent the PendingIntent would start, without sending it.
        return shadowOf(action).getSavedIntent();
    }

    /** The callAction events that reach the page once it listens, as {callId, ..., callAction}. */
    private static List<JSONObject> listen(WebLayer page) throws Exception {
        // Adding the listener returns no reply message of its own, so the list holds only
        // callAction events, including any retained from before the page listened.
        return page.send("NagiPush", "addListener", "{\"eventName\":\"callAction\"}");
    }

    @Test
    public void pushShowsTheCallWithOpenDeclineAndAccept() {
        push("c7", "3");
        assertEquals(1, notifications().size());
        assertEquals("open", tap(null).getStringExtra("callAction"));
        assertEquals("decline", tap(Notification.EXTRA_DECLINE_INTENT).getStringExtra("callAction"));
        Intent accept = tap(Notification.EXTRA_ANSWER_INTENT);
        assertEquals("accept", accept.getStringExtra("callAction"));
        assertEquals("c7", accept.getStringExtra("callId"));
        assertEquals("video", accept.getStringExtra("callMode"));
        assertEquals(3, accept.getIntExtra("callVersion", -1));
    }

    @Test
    public void pushWithoutCallIdIsIgnoredAndAnUnreadableVersionIsZero() {
        push(null, "3");
        // The push without a call id posts nothing.
        assertEquals(0, notifications().size());
        push("c8", "three");
        // "three" can't be parsed, so the version becomes 0.
        assertEquals(0, tap(null).getIntExtra("callVersion", -1));
    }

    @Test
    public void acceptOnARunningAppGivesOneEventAndClearsTheNotification() throws Exception {
        ActivityController<MainActivity> app = AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        WebLayer page = new WebLayer(app.get());
        assertTrue(listen(page).isEmpty());
        push("c7", "3");
        // Delivers the answer action's intent to the running activity as a new intent.
        app.newIntent(tap(Notification.EXTRA_ANSWER_INTENT));
        List<JSONObject> events = page.settle();
        assertEquals(1, events.size());
        JSONObject event = events.get(0).getJSONObject("data");
        assertEquals("c7", event.getString("callId"));
        assertEquals("video", event.getString("callMode"));
        assertEquals(3, event.getInt("callVersion"));
        assertEquals("accept", event.getString("callAction"));
        // Handling the action also cancels the call notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void coldStartFromTheNotificationGivesExactlyOneEvent() throws Exception {
        push("c7", "3");
        // Here the answer intent is the launch intent itself, so the event is sent before any
        // listener exists and is seen only because it was retained.
        MainActivity app = AppLauncher.launch(tap(Notification.EXTRA_ANSWER_INTENT)).get();
        List<JSONObject> events = listen(new WebLayer(app));
        // Exactly one event, so the launch intent is not reported twice.
        assertEquals(1, events.size());
        assertEquals("accept", events.get(0).getJSONObject("data").getString("callAction"));
    }

    @Test
    public void intentWithoutCallIdGivesNoEvent() throws Exception {
        ActivityController<MainActivity> app = AppLauncher.launch(new Intent(Intent.ACTION_MAIN));
        WebLayer page = new WebLayer(app.get());
        listen(page);
        // An action without callId produces no event.
        app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("callAction", "accept"));
        assertTrue(page.settle().isEmpty());
    }
}
