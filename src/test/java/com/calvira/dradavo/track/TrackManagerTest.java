package com.calvira.dradavo.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.calvira.dradavo.database.GpsStatus2;
import com.calvira.dradavo.util.TestSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Track recording: the track store opens system.db with its tables and keeps what is written. */
@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

    @Test
    public void opensTrackDatabaseAndKeepsPoints() throws Exception {
        TestSettings.fresh(RuntimeEnvironment.getApplication());
        TrackManager.init();
        GpsStatus2 db = TrackManager.getDatabase();
        assertTrue(db.Connection());

        ContentValues cv = new ContentValues();
        cv.put("track_create_time", "20240101120000");
        cv.put("point_id", 1);
        cv.put("point_lon", 116.5);
        cv.put("point_lat", 39.9);
        cv.put("point_gpstime", "2024-01-01 12:00:00");
        assertTrue(db.insert("trackPoint", cv) > 0);

        // Reopening keeps the file and its rows.
        TrackManager.restart();
        Cursor cursor = TrackManager.getStatus().query("trackPoint", new String[]{"point_lon"},
                "track_create_time=?", new String[]{"20240101120000"});
        assertTrue(cursor.moveToFirst());
        assertEquals(116.5, cursor.getDouble(0), 1e-9);
        cursor.close();
        TrackManager.getDatabase().close();
    }
}
