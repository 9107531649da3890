package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.List;

/**
 * Stand-in for the device's calendar provider (CalendarContract.AUTHORITY), which Robolectric
 * lacks: it keeps the events inserted through Events.CONTENT_URI and answers a query on
 * Instances.CONTENT_URI/<begin>/<end> with the events that overlap that window.
 */
public class DeviceCalendarProvider extends ContentProvider {
    private SQLiteDatabase events;

    @Override
    public boolean onCreate() {
        events = SQLiteDatabase.create(null);
        events.execSQL("CREATE TABLE instances (begin INTEGER, end INTEGER, allDay INTEGER, "
            + "availability INTEGER, title TEXT, calendar_displayName TEXT)");
        return true;
    }

    /** Takes DTSTART, DTEND, ALL_DAY, AVAILABILITY, TITLE and CALENDAR_DISPLAY_NAME. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.remove(Events.DTSTART);
        row.remove(Events.DTEND);
        row.put(Instances.BEGIN, values.getAsLong(Events.DTSTART));
        row.put(Instances.END, values.getAsLong(Events.DTEND));
        return ContentUris.withAppendedId(uri, events.insertOrThrow("instances", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Instances.CONTENT_URI is content://com.android.calendar/instances/when.
        List<String> window = uri.getPathSegments();
        // This stub ignores selection and selectionArgs and filters only on the window in the URI,
        // unlike the system calendar provider, which applies the given selection.
        return events.query("instances", projection, "begin < ? AND end > ?",
            new String[] { window.get(3), window.get(2) }, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * update and delete change nothing and return 0 here, unlike the system calendar provider,
     * which acts on matching events and returns how many.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
