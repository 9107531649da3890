/*
 * Routes call audio for one JavaScript-managed session at a time, identified by a short token.
 * start replaces any prior session and, on Android 12 and later, watches device and
 * communication-route changes to keep the preferred output selected. It also starts
 * NagiCallService in the foreground and resolves only after the service reports back through a
 * ResultReceiver. setSpeaker and stop act only when their token matches the current session. Every
 * read or write of the session fields happens in tasks run on the main-looper handler, so no
 * locking is used.
 */
package app.braretia.runtime;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "NagiCallAudio")
public class NagiCallAudioPlugin extends Plugin {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Current session token; null when no session is active, which also makes selectRoute do
     * nothing.
     */
    private String session;
    /**
     * Speaker preference from setSpeaker; null means no choice yet, which is treated as speaker.
     */
    private Boolean speakerChoice;
    private AudioManager audio;
    private AudioDeviceCallback deviceCallback;
    private AudioManager.OnCommunicationDeviceChangedListener routeChanges;

    @PluginMethod
    public void start(PluginCall call) {
        final String token = call.getString("session");
        // Tokens must be 1 to 100 characters long.
        if (token == null || token.isEmpty() || token.length() > 100) {
            call.reject("Invalid audio session");
            return;
        }
        handler.post(() -> {
            try {
                // Tearing down first stops the previous session's service and listeners, so a
                // pending ready result for the older token finds a different session and rejects.
                stopRouting();
                session = token;
                speakerChoice = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    deviceCallback = new AudioDeviceCallback() {
                        @Override
                        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                            selectRoute();
                        }

                        @Override
                        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                            selectRoute();
                        }
                    };
                    // Reassert the chosen route whenever the communication device changes.
                    routeChanges = device -> selectRoute();
                    audio.registerAudioDeviceCallback(deviceCallback, handler);
                    // The executor reposts to the handler so this listener, like the device
                    // callback, runs on the main looper.
                    audio.addOnCommunicationDeviceChangedListener(command -> handler.post(command), routeChanges);
                    selectRoute();
                }

                // Resolve once the call service reports whether it started.
                ResultReceiver ready = new ResultReceiver(handler) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        // The session may have been replaced or stopped while the service was
                        // starting, and then this call must not succeed.
                        if (!token.equals(session)) {
                            call.reject("Call audio session replaced");
                        } else if (code == 0) {
                            call.resolve();
                        } else {
                            stopRouting();
                            call.reject("Cannot start background call audio");
                        }
                    }
                };
                ContextCompat.startForegroundService(
                    getContext(),
                    new Intent(getContext(), NagiCallService.class).putExtra("ready", ready)
                );
            } catch (RuntimeException error) {
                stopRouting();
                call.reject("Cannot select call audio device", error);
            }
        });
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        final String token = call.getString("session");
        // enabled defaults to false, which selects the earpiece when no headset is available.
        final boolean speaker = call.getBoolean("enabled", false);
        handler.post(() -> {
            // Ignore requests from an ended or replaced session.
            if (token != null && token.equals(session)) {
                speakerChoice = speaker;
                selectRoute();
            }
            // The call resolves even when the token is stale, so a late request does not surface
            // as an error.
            call.resolve();
        });
    }

    private void selectRoute() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || session == null || audio == null) return;
        List<AudioDeviceInfo> available = audio.getAvailableCommunicationDevices();
        // Only the device types are passed on, so pickRouteType works on plain ints.
        int[] typeIds = new int[available.size()];
        for (int index = 0; index < typeIds.length; index++) {
            typeIds[index] = available.get(index).getType();
        }
        // A connected headset wins over the speaker/earpiece choice.
        int choice = pickRouteType(typeIds, speakerChoice);
        AudioDeviceInfo route = null;
        // The first device of the chosen type is used.
        for (AudioDeviceInfo candidate : available) {
            if (candidate.getType() == choice) {
                route = candidate;
                break;
            }
        }
        if (route == null) return;
        AudioDeviceInfo current = audio.getCommunicationDevice();
        // Skipping when the target is already current avoids a redundant set, whose change event
        // would re-enter selectRoute through routeChanges.
        if (current != null && current.getId() == route.getId()) return;
        audio.setCommunicationDevice(route);
    }

    // Picks the highest-priority headset type; otherwise the speaker or earpiece per the user's
    // choice (speaker when unset), or -1 if neither is available.
    static int pickRouteType(int[] available, Boolean speakerChoice) {
        int choice = -1;
        // Starting from the speaker's priority means only types ranked above it, the headsets, can
        // win this loop, and ties keep the earlier entry. For example, [speaker, earpiece,
        // Bluetooth SCO] gives SCO at priority 2. [speaker, earpiece] with speakerChoice false
        // falls through and gives the earpiece, and an empty array gives -1.
        int bestPriority = priority(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        for (int type : available) {
            if (priority(type) > bestPriority) {
                choice = type;
                bestPriority = priority(type);
            }
        }
        if (choice != -1) return choice;
        int local = speakerChoice == null || speakerChoice
            ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        for (int type : available) {
            if (type == local) return local;
        }
        return -1;
    }

    static int priority(int type) {
        // Higher numbers win in pickRouteType; unlisted types, the earpiece among them, rank 0.
        switch (type) {
        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
        case AudioDeviceInfo.TYPE_USB_HEADSET:
            return 4;
        case AudioDeviceInfo.TYPE_BLE_HEADSET:
            return 3;
        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            return 2;
        case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            return 1;
        default:
            return 0;
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        final String token = call.getString("session");
        handler.post(() -> {
            // Only the current session may stop routing.
            if (token != null && token.equals(session)) stopRouting();
            call.resolve();
        });
    }

    // All mutable state is owned by the main handler.
    private void stopRouting() {
        // The service is stopped only if a session was active, so repeated calls do not stop it
        // again.
        boolean active = session != null;
        session = null;
        if (active) getContext().stopService(new Intent(getContext(), NagiCallService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audio != null) {
            if (deviceCallback != null) audio.unregisterAudioDeviceCallback(deviceCallback);
            if (routeChanges != null) audio.removeOnCommunicationDeviceChangedListener(routeChanges);
            // Clearing the communication device hands routing back to the system default.
            audio.clearCommunicationDevice();
        }
        deviceCallback = null;
        routeChanges = null;
        audio = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleanup is posted rather than run directly so it stays on the main looper with the other
        // state changes.
        handler.post(this::stopRouting);
        super.handleOnDestroy();
    }
}
