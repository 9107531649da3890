/*
 * Hosts the Capacitor bridge with the app's five native plugins and turns call-notification taps
 * into JavaScript events. Each intent carrying a call id has its notification cancelled and its
 * call details passed to NagiPushPlugin.onCallAction.
 */
package app.braretia.runtime;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge it builds includes them.
        registerPlugin(NagiCredentialStorePlugin.class);
        registerPlugin(NagiCalendarPlugin.class);
        registerPlugin(NagiPushPlugin.class);
        registerPlugin(NagiUpdatePlugin.class);
        registerPlugin(NagiCallAudioPlugin.class);
        // super.onCreate ends by handing the launching intent to onNewIntent, which handles it.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the launching
        // one.
        setIntent(intent);
        handleCallIntent(intent);
    }

    private void handleCallIntent(Intent intent) {
        if (intent == null) return;
        String callId = intent.getStringExtra(NagiCallNotification.EXTRA_CALL_ID);
        // Intents without a non-empty call id, such as an ordinary launch, are ignored.
        if (callId == null || callId.isEmpty()) return;
        JSObject payload = new JSObject();
        payload.put("callId", callId);
        payload.put("callMode", intent.getStringExtra(NagiCallNotification.EXTRA_CALL_MODE));
        // callVersion is 0 when the extra is missing.
        payload.put("callVersion", intent.getIntExtra(NagiCallNotification.EXTRA_CALL_VERSION, 0));
        payload.put("callAction", intent.getStringExtra(NagiCallNotification.EXTRA_CALL_ACTION));
        NagiCallNotification.cancel(this, callId);
        NagiPushPlugin.onCallAction(payload);
    }
}
