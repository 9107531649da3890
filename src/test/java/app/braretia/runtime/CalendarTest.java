/*
 * Tests the NagiCalendar plugin from the page's side of the bridge. It runs against the in-memory
 * device calendar that AppLauncher installs, and each test starts a fresh app. Events are inserted
 * straight into the calendar provider, and listEvents is then called with a from/to window. Its
 * JSON reply is checked for which events come back, their order and their fields. Other tests
 * cover the permission and window errors and the settings shortcut.
 */
package app.braretia.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract.Events;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * A fixed base time in epoch milliseconds; every event time in these tests is an offset from
     * it.
     */
    private static final long T0 = 1_780_000_000_000L;
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    private final Application system = RuntimeEnvironment.getApplication();
    private WebLayer page;

    @Before
    public void startApp() {
        page = new WebLayer(AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get());
    }

    /**
     * A null title also marks the event as all-day, so one call builds the untitled all-day case.
     */
    private void insert(long begin, long end, String title, int availability, String calendar) {
        ContentValues event = new ContentValues();
        event.put(Events.DTSTART, begin);
        event.put(Events.DTEND, end);
        event.put(Events.ALL_DAY, title == null ? 1 : 0);
        event.put(Events.AVAILABILITY, availability);
        event.put(Events.TITLE, title);
        event.put(Events.CALENDAR_DISPLAY_NAME, calendar);
        system.getContentResolver().insert(Events.CONTENT_URI, event);
    }

    private JSONObject listEvents(long from, long to) throws Exception {
        return page.call("NagiCalendar", "listEvents", "{\"from\":" + from + ",\"to\":" + to + "}");
    }

    @Test
    public void listEventsGivesTheWindowsEventsInBeginOrder() throws Exception {
        shadowOf(system).grantPermissions(Manifest.permission.READ_CALENDAR);
        insert(T0 + 2 * HOUR, T0 + 3 * HOUR, "Standup", Events.AVAILABILITY_TENTATIVE, "Work");
        insert(T0 + HOUR, T0 + 2 * HOUR, null, Events.AVAILABILITY_FREE, null);
        insert(T0 + 4 * HOUR, T0 + 4 * HOUR, "Ends as it starts", Events.AVAILABILITY_BUSY, "Work");
        insert(T0 + 2 * DAY, T0 + 3 * DAY, "Later", Events.AVAILABILITY_BUSY, "Work");

        // The stub provider drops "Later", because it begins at T0+2·DAY, past the window's end.
        // "Ends as it starts" (T0+4h to T0+4h) does overlap the window, so the plugin itself
        // leaves it out. That leaves two events, ordered by begin even though they were inserted
        // in the opposite order.
        JSONArray events = listEvents(T0, T0 + DAY).getJSONObject("data").getJSONArray("events");
        assertEquals(2, events.length());
        JSONObject first = events.getJSONObject(0);
        assertEquals(T0 + HOUR, first.getLong("begin"));
        // An untitled event comes back with an empty title rather than no title field, while a
        // null calendar name omits its field entirely.
        assertEquals("", first.getString("title"));
        assertTrue(first.getBoolean("allDay"));
        // AVAILABILITY_FREE reads as not busy; the tentative Standup below reads as busy.
        assertFalse(first.getBoolean("busy"));
        assertFalse(first.has("calendarName"));
        JSONObject second = events.getJSONObject(1);
        assertEquals(T0 + 3 * HOUR, second.getLong("end"));
        assertEquals("Standup", second.getString("title"));
        assertTrue(second.getBoolean("busy"));
        assertEquals("Work", second.getString("calendarName"));
    }

    @Test
    public void listEventsWindowAndPermissionRules() throws Exception {
        // Before READ_CALENDAR is granted, the call fails with permission_denied.
        assertEquals("permission_denied", listEvents(T0, T0 + DAY).getJSONObject("error").getString("code"));
        shadowOf(system).grantPermissions(Manifest.permission.READ_CALENDAR);
        // An empty window (to == from), a reversed window and one longer than 100 days are all
        // refused; exactly 100 days is accepted.
        for (long to : new long[] { T0, T0 - 1, T0 + 100 * DAY + 1 }) {
            assertEquals("invalid_window", listEvents(T0, to).getJSONObject("error").getString("code"));
        }
        assertTrue(listEvents(T0, T0 + 100 * DAY).getBoolean("success"));
    }

    @Test
    public void openSettingsShowsThisAppsDetails() throws Exception {
        assertTrue(page.call("NagiCalendar", "openSettings", "{}").getBoolean("success"));
        Intent settings = shadowOf(system).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI carries this app's own package, so the settings page opened is this app's
        // details page.
        assertEquals("package:app.braretia.runtime", settings.getDataString());
    }
}
