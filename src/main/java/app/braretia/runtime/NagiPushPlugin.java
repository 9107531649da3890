package app.braretia.runtime;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NagiPush")
public class NagiPushPlugin extends Plugin {
    /** The instance that the bridge loaded last, which MainActivity's call actions go to. */
    private static NagiPushPlugin loaded;

    @Override
    public void load() {
        loaded = this;
    }

    static void onCallAction(JSObject payload) {
        // The event is retained until the page listens, since a cold start delivers it before
        // the page has attached its listener.
        if (loaded != null) loaded.notifyListeners("callAction", payload, true);
    }
}
