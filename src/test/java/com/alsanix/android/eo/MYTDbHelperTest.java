package com.alsanix.android.eo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alsanix.android.core.MYTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MYTDbHelperTest {

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return columns;
    }

    @Test
    public void freshDatabaseHasEveryTableWithTheUpgradeColumns() {
        // getReadableDatabase opens the app's database, which is created on first open.
        SQLiteDatabase db = MYTApplication.getDbHelper().getReadableDatabase();
        for (String table : Arrays.asList(MYTDbHelper.TOUR_TABLE, MYTDbHelper.TOURSTOP_TABLE, MYTDbHelper.TOURSTOPATTACHMENT_TABLE,
                MYTDbHelper.POLYLINE_TABLE, MYTDbHelper.COLLECTION_TABLE, MYTDbHelper.COLLECTION_ITEM_TABLE,
                MYTDbHelper.COLLECTION_MEDIA_OBJECT_TABLE, MYTDbHelper.COLLECTION_POTENTIAL_ACTION_TABLE,
                MYTDbHelper.COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE, MYTDbHelper.COLLECTION_CATEGORY_TABLE,
                MYTDbHelper.GEOFENCE_TABLE, MYTDbHelper.TOURSTOP_QUIZ_ANSWER_TABLE)) {
            // The table name is the failure message, so a failing run names the missing table.
            assertTrue(table, !columns(db, table).isEmpty());
        }

        // A fresh install never runs onUpgrade, so the columns it adds must come from the entities.
        assertTrue(columns(db, MYTDbHelper.TOUR_TABLE).containsAll(Arrays.asList("page_background_color_column",
                "title_bar_color_column", "text_color_column", "accent_color_column", "download_button_color_column",
                "start_button_color_column", "delete_button_color_column", "tile_file_extension", "has_coupons",
                "used_coupon", "coupon_button_color_column", "distance", "distance_is_return", "tour_type",
                "tour_sub_type", "length_minutes_max", "length_hours_max", "length_days_max", "geofences_enabled_column",
                "auto_play_stop_audio_column", "use_app_color_scheme", "keypad_enabled", "keypad_num_digits", "audio_preview")));
        // Attachment columns added by earlier upgrades.
        assertTrue(columns(db, MYTDbHelper.TOURSTOPATTACHMENT_TABLE).containsAll(Arrays.asList("slideshow_sync_start_time", "image_description")));
        // Collections must have display_order from the entity on a fresh install.
        assertTrue(columns(db, MYTDbHelper.COLLECTION_TABLE).contains("display_order"));
    }

    @Test
    public void upgradeFrom27To28AddsBeaconAttributesToTheStopTable() {
        // A null path gives a throwaway in-memory database, separate from the app's own.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // A stop table in its old form, without the beacon column, for the upgrade to alter.
        db.execSQL("CREATE TABLE " + MYTDbHelper.TOURSTOP_TABLE + " (primary_key INTEGER PRIMARY KEY, name VARCHAR)");

        // Passing 27 and 28 runs only that one step of the upgrade path; the second argument is
        // null.
        MYTApplication.getDbHelper().onUpgrade(db, null, 27, 28);

        // The added column is read back from the schema itself.
        assertTrue(columns(db, MYTDbHelper.TOURSTOP_TABLE).contains("beacon_attributes"));
        db.close();
    }
}
