/*
 * Tests the NagiCallAudio plugin and NagiCallService together. Each test starts the app with two
 * communication devices, speaker and earpiece, and calls plugin methods through WebLayer. The
 * start helper plays the system's part: it builds the service from the started intent, can make
 * its foreground start throw, runs onStartCommand so the plugin's ready receiver fires, then
 * settles the bridge to collect the reply. The chosen route is read back as the type of
 * AudioManager's communication device. pickRouteType is also checked directly on arrays of device
 * types.
 */
package app.braretia.runtime;

import static android.media.AudioDeviceInfo.TYPE_BLE_HEADSET;
import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_USB_HEADSET;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    private WebLayer page;
    private AudioManager audio;
    /**
     * The application's shadow records the services started and stopped, which the start and stop
     * tests read.
     */
    private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Set by start whenever a service was started, so it holds the last one built.
     */
    private NagiCallService service;

    @Before
    public void startApp() {
        MainActivity app = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get();
        page = new WebLayer(app);
        audio = app.getSystemService(AudioManager.class);
        // Only speaker and earpiece, so routing without a headset chooses between exactly these
        // two.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(device(TYPE_BUILTIN_SPEAKER), device(TYPE_BUILTIN_EARPIECE)));
    }

    private static AudioDeviceInfo device(int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Devices have distinct ids, but the builder gives each one id 0: the type serves here.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mPort"), "mHandle"), "mId", type);
        return device;
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("NagiCallAudio", method, options);
    }

    /** NagiCallAudio.start, with the system starting the service that it asks for, or refusing it. */
    private JSONObject start(String session, Exception refusal) throws Exception {
        List<JSONObject> replies = page.send("NagiCallAudio", "start", "{\"session\":\"" + session + "\"}");
        Intent started = system.getNextStartedService();
        // No started service means the plugin replied at once, as it does for a bad session, so
        // its reply is already last in replies.
        if (started != null) {
            service = Robolectric.buildService(NagiCallService.class, started).create().get();
            // A null refusal lets startForeground succeed; an exception makes it throw, as when
            // the system refuses.
            shadowOf(service).setThrowInStartForeground(refusal);
            // Calling onStartCommand by hand sends the ready code the plugin waits on, and settle
            // then collects the reply that follows it.
            service.onStartCommand(started, 0, 1);
            replies = page.settle();
        }
        return replies.get(replies.size() - 1);
    }

    private int route() {
        return audio.getCommunicationDevice().getType();
    }

    @Test
    public void startRoutesToTheSpeakerAndResolvesOnceTheServiceRuns() throws Exception {
        assertTrue(start("s1", null).getBoolean("success"));
        // With no preference given and no headset present, the speaker is the route.
        assertEquals(TYPE_BUILTIN_SPEAKER, route());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
    }

    @Test
    public void startRejectsBadSessionsAtOnceAndAServiceThatCannotRun() throws Exception {
        // Both the empty session and the 101-character one are refused before any service is
        // started, as the null check after the loop confirms.
        for (String session : new String[] { "", "x".repeat(101) }) {
            JSONObject reply = start(session, null);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Invalid audio session", reply.getJSONObject("error").getString("message"));
        }
        assertNull(system.getNextStartedService());

        // Here the service does start, but its foreground start throws, so it stops itself and the
        // plugin leaves no communication device set.
        JSONObject reply = start("s1", new IllegalStateException("not allowed in the background"));
        assertEquals("Cannot start background call audio", reply.getJSONObject("error").getString("message"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void setSpeakerOffRoutesToTheEarpieceAndAHeadsetWins() throws Exception {
        start("s1", null);
        assertTrue(call("setSpeaker", "{\"session\":\"s1\",\"enabled\":false}").getBoolean("success"));
        assertEquals(TYPE_BUILTIN_EARPIECE, route());

        // Adding a wired headset and settling lets the plugin see the device change, and the
        // headset then outranks the earpiece.
        shadowOf(audio).addAvailableCommunicationDevice(device(TYPE_WIRED_HEADSET), true);
        page.settle();
        assertEquals(TYPE_WIRED_HEADSET, route());

        // setSpeaker for a session that is not the current one still reports success, and the
        // headset stays the route.
        assertTrue(call("setSpeaker", "{\"session\":\"old\",\"enabled\":true}").getBoolean("success"));
        assertEquals(TYPE_WIRED_HEADSET, route());
    }

    @Test
    public void stopStopsTheServiceAndClearsTheDevice() throws Exception {
        start("s1", null);
        // stop with a stale session records no service stop and leaves the speaker route in place.
        call("stop", "{\"session\":\"old\"}");
        assertNull(system.getNextStoppedService());
        assertEquals(TYPE_BUILTIN_SPEAKER, route());

        // stop for the current session stops NagiCallService and clears the communication device.
        assertTrue(call("stop", "{\"session\":\"s1\"}").getBoolean("success"));
        assertEquals(NagiCallService.class.getName(), system.getNextStoppedService().getComponent().getClassName());
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void pickRouteTypeRules() {
        // A headset wins by priority; of equal types the first wins.
        assertEquals(TYPE_BLUETOOTH_SCO, NagiCallAudioPlugin.pickRouteType(new int[] { TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE, TYPE_BLUETOOTH_SCO }, false));
        // USB outranks BLE, even though BLE is listed first.
        assertEquals(TYPE_USB_HEADSET, NagiCallAudioPlugin.pickRouteType(new int[] { TYPE_BLE_HEADSET, TYPE_USB_HEADSET }, null));
        assertEquals(TYPE_WIRED_HEADPHONES, NagiCallAudioPlugin.pickRouteType(new int[] { TYPE_WIRED_HEADPHONES, TYPE_WIRED_HEADSET }, null));
        // Without a headset: the speaker when unset, or -1 when the chosen device is absent.
        assertEquals(TYPE_BUILTIN_SPEAKER, NagiCallAudioPlugin.pickRouteType(new int[] { TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER }, null));
        assertEquals(-1, NagiCallAudioPlugin.pickRouteType(new int[] { TYPE_BUILTIN_EARPIECE }, true));
    }
}
