/*
 * Launches the app and checks that the bridge holds each of the five plugins by name;
 * assertNotNull's message names whichever one is missing.
 */
package app.braretia.runtime;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheBridgeWithTheFivePlugins() {
        Bridge bridge = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get().getBridge();
        for (String plugin : new String[] { "NagiCredentialStore", "NagiCalendar", "NagiPush", "NagiUpdate", "NagiCallAudio" }) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }
}
