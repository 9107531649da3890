package app.braretia.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The page's side of the bridge: calls plugins as the web layer does and reads what comes back. */
final class WebLayer {
    private final Bridge bridge;
    private final ShadowWebView webView;
    private int callbackId;

    WebLayer(MainActivity activity) {
        bridge = activity.getBridge();
        webView = shadowOf(bridge.getWebView());
    }

    /** Calls a plugin method and returns its reply: the last message that reached the page. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        List<JSONObject> messages = send(pluginId, methodName, options);
        return messages.get(messages.size() - 1);
    }

    /** Calls a plugin method and returns the messages that reached the page, its reply last. */
    List<JSONObject> send(String pluginId, String methodName, String options) throws Exception {
        MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return settle();
    }

    /** Lets the plugin thread and the main thread finish, and returns each message to the page. */
    List<JSONObject> settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        List<JSONObject> messages = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            String last = webView.getLastEvaluatedJavascript();
            main.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            if (script != last && script.startsWith("window.Capacitor.fromNative(")) {
                messages.add(new JSONObject(script.substring(28, script.length() - 1)));
            }
        }
        return messages;
    }
}
