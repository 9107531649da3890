/*
 * Exposes two JavaScript methods: one opens the app's system settings page, the other reads
 * calendar event instances between two millisecond timestamps. listEvents checks the READ_CALENDAR
 * grant and the requested window. It then queries the Instances table, so recurring events appear
 * as separate occurrences, and returns at most 500 of them sorted by start time. Each is reduced
 * to its times, all-day and busy flags, title and calendar name.
 */
package app.braretia.runtime;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
    name = "NagiCalendar",
    permissions = { @Permission(alias = "calendar", strings = { Manifest.permission.READ_CALENDAR }) }
)
public class NagiCalendarPlugin extends Plugin {

    // 100 days in milliseconds is 100 × 86,400,000 = 8,640,000,000, beyond int range, so the 100L
    // literal keeps the product in long arithmetic.
    private static final long MAX_WINDOW_MS = 100L * 24 * 60 * 60 * 1000;
    private static final int MAX_EVENTS = 500;

    /** Opens this app's system settings page. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("cannot open settings", "settings_unavailable");
        }
    }

    @PluginMethod
    public void listEvents(PluginCall call) {
        // Decline if the system calendar permission is missing.
        if (getPermissionState("calendar") != PermissionState.GRANTED) {
            call.reject("calendar permission not granted", "permission_denied");
            return;
        }
        Long fromLong = call.getLong("from");
        Long toLong = call.getLong("to");
        // The window must be non-empty and span at most MAX_WINDOW_MS. From 0 to 8,640,000,000
        // passes, one millisecond more is rejected, and so is to equal to from.
        if (fromLong == null || toLong == null || toLong <= fromLong || (toLong - fromLong) > MAX_WINDOW_MS) {
            call.reject("invalid window", "invalid_window");
            return;
        }

        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range as two path segments, begin then end, in that order.
        ContentUris.appendId(uri, fromLong);
        ContentUris.appendId(uri, toLong);

        // The column order here fixes the cursor indexes 0 to 5 read below.
        String[] projection = new String[] {
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.AVAILABILITY,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME
        };

        JSArray events = new JSArray();
        // Only title, busy flag and calendar name are collected; no location or description.
        try (Cursor cursor = getContext().getContentResolver().query(uri.build(), projection, null, null, CalendarContract.Instances.BEGIN + " ASC")) {
            // A null cursor yields an empty list, and rows skipped below do not count toward the
            // 500 cap.
            while (cursor != null && cursor.moveToNext() && events.length() < MAX_EVENTS) {
                long begin = cursor.getLong(0);
                long end = cursor.getLong(1);
                if (end <= begin) {
                    // Skip rows that do not end after they start.
                    continue;
                }
                JSObject event = new JSObject();
                event.put("begin", begin);
                event.put("end", end);
                event.put("allDay", cursor.getInt(2) == 1);
                // Any availability other than free, including tentative, counts as busy.
                event.put("busy", cursor.getInt(3) != CalendarContract.Instances.AVAILABILITY_FREE);
                String title = cursor.getString(4);
                // A missing title becomes an empty string, whereas a missing calendar name leaves
                // its key out.
                event.put("title", title != null ? title : "");
                String calendarName = cursor.getString(5);
                if (calendarName != null) {
                    event.put("calendarName", calendarName);
                }
                events.put(event);
            }
        } catch (SecurityException e) {
            // A SecurityException raised by the query is reported with the same permission_denied
            // code as the upfront check.
            call.reject("calendar permission not granted", "permission_denied");
            return;
        }

        JSObject result = new JSObject();
        result.put("events", events);
        call.resolve(result);
    }
}
