/*
 * Builds and evolves the SQLite schema for tours, tour stops, attachments, polylines, collections,
 * media objects, potential actions, category joins, categories, geofences and quiz answers through
 * ORMLite's TableUtils. A fresh database gets all twelve tables in onCreate. An existing database
 * passes through onUpgrade, which replays numbered steps one version at a time from the stored
 * version up to CURRENT_SCHEMA_VERSION, so each step only has to know about the schema just before
 * it. Callers then reach the tables through getTable, which caches one DAO per entity class, and
 * clearTable, which empties a table.
 */
package com.alsanix.android.eo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import nz.co.jsalibrary.android.database.JSAOrmliteOpenHelper;
import nz.co.jsalibrary.android.util.JSALogUtil;

public class MYTDbHelper extends JSAOrmliteOpenHelper {

    /**
     * The upgrade steps build their ALTER TABLE statements from these names. Each one must equal
     * the table name ORMLite uses for its entity, or the ALTER fails with no such table.
     */
    public static final String TOUR_TABLE = "TOUR_TABLE";
    public static final String TOURSTOP_TABLE = "TOURSTOP_TABLE";
    public static final String TOURSTOPATTACHMENT_TABLE = "TOURSTOPATTACHMENT_TABLE";
    public static final String POLYLINE_TABLE = "POLYLINE_TABLE";

    public static final String COLLECTION_TABLE = "COLLECTION_TABLE";
    public static final String COLLECTION_ITEM_TABLE = "COLLECTION_ITEM_TABLE";
    public static final String COLLECTION_MEDIA_OBJECT_TABLE = "COLLECTION_MEDIA_OBJECT_TABLE";
    public static final String COLLECTION_POTENTIAL_ACTION_TABLE = "COLLECTION_POTENTIAL_ACTION_TABLE";
    
    public static final String COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE = "COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE";
    public static final String COLLECTION_CATEGORY_TABLE = "COLLECTION_CATEGORY_TABLE";

    public static final String GEOFENCE_TABLE = "GEOFENCE_TABLE";

    public static final String TOURSTOP_QUIZ_ANSWER_TABLE = "TOURSTOP_QUIZ_ANSWER_TABLE";

    /**
     * This is the starting point for the Database.
     */
    public static final int FIRST_SCHEMA_VERSION = 1;

    public static final int SCHEMA_VERSION_1 = 1;
    public static final int SCHEMA_VERSION_2 = 2;
    public static final int SCHEMA_VERSION_3 = 3;
    public static final int SCHEMA_VERSION_4 = 4;
    public static final int SCHEMA_VERSION_5 = 5;
    public static final int SCHEMA_VERSION_6 = 6;
    public static final int SCHEMA_VERSION_7 = 7;
    public static final int SCHEMA_VERSION_8 = 8;
    public static final int SCHEMA_VERSION_9 = 9;
    public static final int SCHEMA_VERSION_10 = 10;
    public static final int SCHEMA_VERSION_11 = 11;
    public static final int SCHEMA_VERSION_12 = 12;
    public static final int SCHEMA_VERSION_13 = 13;
    public static final int SCHEMA_VERSION_14 = 14;
    public static final int SCHEMA_VERSION_15 = 15;
    public static final int SCHEMA_VERSION_16 = 16;
    public static final int SCHEMA_VERSION_17 = 17;
    public static final int SCHEMA_VERSION_18 = 18;
    public static final int SCHEMA_VERSION_19 = 19;
    public static final int SCHEMA_VERSION_20 = 20;
    public static final int SCHEMA_VERSION_21 = 21;
    public static final int SCHEMA_VERSION_22 = 22;
    public static final int SCHEMA_VERSION_23 = 23;
    public static final int SCHEMA_VERSION_24 = 24;
    public static final int SCHEMA_VERSION_25 = 25;
    public static final int SCHEMA_VERSION_26 = 26;
    public static final int SCHEMA_VERSION_27 = 27;
    public static final int SCHEMA_VERSION_28 = 28;

    /**
     * This value is passed to the superclass as the schema version. Raising it means adding a
     * matching case to onUpgrade and keeping the entity classes created in onCreate in step. For
     * example, a device stored at version 25 would then run steps 26, 27 and 28 on next open.
     */
    public static final int CURRENT_SCHEMA_VERSION = SCHEMA_VERSION_28;

    /**
     * DAO cache keyed by entity class. getTable fills it lazily, and nothing in this class removes
     * entries.
     */
    private Map<Class<?>, Dao<?,?>> mTableMap = new HashMap<Class<?>, Dao<?,?>>();
    
    public MYTDbHelper(Context context) {
        // The app_name string resource is passed as the database name and CURRENT_SCHEMA_VERSION
        // as the version. Changing that resource therefore points the helper at a different
        // database. A null is passed in the third argument position.
        super(context, context.getString(R.string.app_name), null, CURRENT_SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // All twelve creations share one try. If one throws, the stack trace is printed, the
        // tables after it are not created and the caller is not told.
        try {
            TableUtils.createTable(connectionSource, MYTTour.class);
            TableUtils.createTable(connectionSource, MYTTourStop.class);
            TableUtils.createTable(connectionSource, MYTTourStopAttachment.class);
            TableUtils.createTable(connectionSource, MYTPolyline.class);

            TableUtils.createTable(connectionSource, MYTDbCollection.class);
            TableUtils.createTable(connectionSource, MYTDbCollectionItem.class);
            TableUtils.createTable(connectionSource, MYTDbMediaObject.class);
            TableUtils.createTable(connectionSource, MYTDbPotentialAction.class);
            TableUtils.createTable(connectionSource, MYTDbCollectionItemCategoryJoin.class);
            TableUtils.createTable(connectionSource, MYTDbCategory.class);
            TableUtils.createTable(connectionSource, MYTDbGeoFence.class);
            TableUtils.createTable(connectionSource, MYTTourStopQuizAnswer.class);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Logged only when the application reports debugging, and at error level so it stands out
        // in the log.
        if (MYTApplication.isDebugging()) {
            JSALogUtil.e("DBHelper onUpgrade | oldV : " + oldVersion + " | newV : " + newVersion);
        }

        // Starting one past oldVersion skips the step the database already has. For example,
        // oldVersion 12 and newVersion 15 runs cases 13, 14 and 15 and nothing else.
        int incrementingVersion = oldVersion + 1;

        while (incrementingVersion <= newVersion) {
            switch (incrementingVersion) {
                // Versions 1 to 6 need no schema changes, so their cases only break and the loop
                // moves on.
                case SCHEMA_VERSION_1:
                    break;
                case SCHEMA_VERSION_2:
                    break;
                case SCHEMA_VERSION_3:
                    break;
                case SCHEMA_VERSION_4:
                    break;
                case SCHEMA_VERSION_5:
                    break;
                case SCHEMA_VERSION_6:
                    break;
                //Version 7
                case SCHEMA_VERSION_7:
                    // Adds the tour colour columns as VARCHAR with no default, so tours already
                    // stored read NULL for each of them.
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN page_background_color_column VARCHAR");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN title_bar_color_column VARCHAR");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN text_color_column VARCHAR");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN accent_color_column VARCHAR");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN download_button_color_column VARCHAR");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN start_button_color_column VARCHAR");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN delete_button_color_column VARCHAR");
                    break;
                case SCHEMA_VERSION_8:
                    // The default gives existing tour rows a tile file extension value without a
                    // separate UPDATE.
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tile_file_extension VARCHAR DEFAULT `.png`");
                    break;
                //Version 9
                case SCHEMA_VERSION_9:
                /*
                 * Create the collection and category tables
                 */
                    try {
                        // Creates the collection and category tables from their entity classes as
                        // they are now, the same six that onCreate creates. A failure is printed
                        // and the loop still continues to version 10.
                        TableUtils.createTable(connectionSource, MYTDbCollection.class);
                        TableUtils.createTable(connectionSource, MYTDbCollectionItem.class);
                        TableUtils.createTable(connectionSource, MYTDbMediaObject.class);
                        TableUtils.createTable(connectionSource, MYTDbPotentialAction.class);
                        TableUtils.createTable(connectionSource, MYTDbCollectionItemCategoryJoin.class);
                        TableUtils.createTable(connectionSource, MYTDbCategory.class);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }

                    break;
                case SCHEMA_VERSION_10:
                /*
                 * Add a new table for Geofences
                 * - GEOFENCE_TABLE
                 */
                    try {
                        // The geofence table appears here for upgraded databases. The very next
                        // step alters it, so this step must stay ahead of version 11.
                        TableUtils.createTable(connectionSource, MYTDbGeoFence.class);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                    break;
                case SCHEMA_VERSION_11:
                /*
                 * Add a new column to table for Geofences
                 * - GEOFENCE_TABLE Notification_Text
                 */
                    try {
                        // Wrapped in try/catch, so if this ALTER throws, the trace is printed and
                        // the upgrade goes on to later versions instead of leaving onUpgrade.
                        database.execSQL("ALTER TABLE " + GEOFENCE_TABLE + " ADD COLUMN notification_text VARCHAR DEFAULT ``");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;
                case SCHEMA_VERSION_12: // Add sorting options to collection
                    try {
                        // DEFAULT 0 gives every existing collection the same display_order. This
                        // statement has its own catch, so a failure here does not stop later
                        // steps.
                        database.execSQL("ALTER TABLE " + COLLECTION_TABLE + " ADD COLUMN display_order INTEGER DEFAULT 0");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;

                //Version 13
                case SCHEMA_VERSION_13:
                    // The coupon flags default to FALSE for tours already stored, while the button
                    // colour column is left NULL.
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN has_coupons BOOLEAN DEFAULT FALSE");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN used_coupon BOOLEAN DEFAULT FALSE");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN coupon_button_color_column VARCHAR");
                    break;

                //Version 14
                case SCHEMA_VERSION_14:
                    // Adds the distance, tour type and length-limit columns to the tour table.
                    // These ALTERs have no try/catch, so any failure leaves onUpgrade and the
                    // later steps are not reached in this pass.
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN distance DOUBLE DEFAULT FALSE");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN distance_is_return BOOLEAN DEFAULT FALSE");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tour_type VARCHAR");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tour_sub_type VARCHAR");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_minutes_max INTEGER");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_hours_max INTEGER");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_days_max INTEGER");

                    break;

                case SCHEMA_VERSION_15:
                    // Gives each stop its own geofence centre and radius. geofence_enabled
                    // defaults to 1, so stops that already exist start out enabled.
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_latitude DOUBLE");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_longitude DOUBLE");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_enabled INTEGER DEFAULT 1");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_radius INTEGER");
                    break;

                case SCHEMA_VERSION_16:
                    // These tour-level flags have no default, so rows written before this step
                    // hold NULL until they are saved again.
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN geofences_enabled_column BOOLEAN");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN auto_play_stop_audio_column BOOLEAN");
                    break;

                case SCHEMA_VERSION_17:
                    // A single nullable label column on the stop table.
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN additional_sections_label VARCHAR");
                    break;
                case SCHEMA_VERSION_18:
                    // No default is given, so existing tours read NULL for this flag.
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN use_app_color_scheme BOOLEAN");
                    break;

                case SCHEMA_VERSION_19:
                    // This step spans two tables: the sync flag goes on the stop and each
                    // attachment gets its own start time.
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN slideshow_sync_enabled BOOLEAN DEFAULT FALSE");
                    database.execSQL("ALTER TABLE " + TOURSTOPATTACHMENT_TABLE + " ADD COLUMN slideshow_sync_start_time INTEGER");
                    break;
                case SCHEMA_VERSION_20:
                /*
                 * Add point type column to the stops
                 */
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN point_type VARCHAR");
                    break;

                case SCHEMA_VERSION_21:
                /*
                 * Add keypad_enabled and keypad_num_digits to tour and keypad_number to tour stop
                 */
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN keypad_enabled BOOLEAN");
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN keypad_num_digits INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN keypad_number VARCHAR");
                    break;
                case SCHEMA_VERSION_22:
                    // Adds a nullable description column to each attachment.
                    database.execSQL("ALTER TABLE " + TOURSTOPATTACHMENT_TABLE + " ADD COLUMN image_description VARCHAR");
                    break;

                case SCHEMA_VERSION_23:
                /*
                 * Add a number of columns relating to the quizzes
                 */
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_type VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_max_attempts INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_match_text VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_answer_count INTEGER");

                    //Correct Audio
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_id INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_content_type VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_name VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_size INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_hash VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_width INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_audio_file_height INTEGER");

                    //Incorrect Audio
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_id INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_content_type VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_name VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_size INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_hash VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_width INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_audio_file_height INTEGER");

                    //Correct Animation
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_id INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_content_type VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_name VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_size INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_hash VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_width INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct_animation_file_height INTEGER");

                    //Incorrect Animation
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_id INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_content_type VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_name VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_size INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_hash VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_width INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_incorrect_animation_file_height INTEGER");


                    // Per-stop result and selected answers, stored on the stop row as a boolean
                    // and a VARCHAR.
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_correct BOOLEAN");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_users_selected_answers VARCHAR");

                    try {
                        // Only the table creation is guarded here. A failure prints a trace, and
                        // the quiz columns added above stay in place.
                        TableUtils.createTable(connectionSource, MYTTourStopQuizAnswer.class);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                    break;

                case SCHEMA_VERSION_24:
                    // The quiz icon reuses the seven-suffix media layout from version 23 under the
                    // quiz_icon prefix.
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_id INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_content_type VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_name VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_size INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_hash VARCHAR");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_width INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN quiz_icon_file_height INTEGER");

                    break;

                case SCHEMA_VERSION_25:
                /*
                 * Add iBeacon info columns to the tour stop
                 */
                    try {
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN beacon_major INTEGER");
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN beacon_uuid VARCHAR");
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN beacon_minor INTEGER");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }


                    break;
                case SCHEMA_VERSION_26:
                /*
                 * Add Audio Preview Column
                 */
                    database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN audio_preview VARCHAR");
                    break;

                case SCHEMA_VERSION_27:
                /*
                 * Add columns for altitude geofencing to the MYTTourStop object
                 */
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_min_altitude INTEGER");
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_max_altitude INTEGER");
                    break;
                case SCHEMA_VERSION_28:
                /*
                 * Add column to store BeaconAttributes to the MYTTourStop object
                 */
                    database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN beacon_attributes VARCHAR");
                    break;

                // A version with no case of its own passes through as a no-op.
                default:
                    break;
            }

            // Advancing after the switch ensures that a case which breaks early still lets the
            // next version run.
            incrementingVersion++;
        }
    }

    /**
     * Returns the cached DAO for the class, or asks getDao for one on the first request and stores
     * it. The unchecked cast holds because the only value ever stored under a key is the DAO
     * obtained for that same class.
     */
    public <T> Dao<T, ?> getTable(Class<T> clazz) {
        Dao<T, ?> dao = (Dao<T, ?>) mTableMap.get(clazz);
        if (dao == null) {
            // If getDao throws, the trace is printed, nothing is cached and null is returned, so
            // callers must check for null. A later call will try getDao again.
            try {
                dao = getDao(clazz);

                mTableMap.put(clazz, dao);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return dao;
    }

    /**
     * Clear the table specified in the base implementation.
     * @return true if it was cleared.
     */
    public <T> boolean clearTable(Class<T> clazz) {
        // Starts false so that any exception from the clear is reported to the caller as not
        // cleared.
        boolean cleared = false;
        try {
            // TableUtils.clearTable deletes every row of the entity's table but keeps the table
            // and its columns. It runs on the helper's own connection source.
            TableUtils.clearTable(getConnectionSource(), clazz);
            cleared = true;
        } catch (Exception exception) {
            // A failure is logged under the "MYT" tag together with the class and the exception,
            // instead of being thrown.
            Log.e("MYT", "Unable to clear table: " + clazz, exception);
        }

        return cleared;
    }
}
