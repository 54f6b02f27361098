/*
 * ORMLite row for one encoded route line of a tour. The generated primary key lets a tour have
 * several lines, and the position column gives their order.
 */
package com.alsanix.android.eo.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A route line of a tour, held as an encoded polyline string.
 *
 * Table name in database: POLYLINE_TABLE
 */
@DatabaseTable(tableName = "POLYLINE_TABLE")
public class MYTPolyline
{
    public static final String PRIMARY_KEY_COLUMN = "primary_key";
    public static final String TOUR_COLUMN = "tour";
    public static final String POSITION_COLUMN = "position";
    public static final String ENCODED_PATH_COLUMN = "encoded_path";

    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    private int mPrimaryKey;

    /**
     * Foreign field: the column stores only the tour's id field, which for MYTTour is the version
     * group id.
     */
    @DatabaseField(foreign = true, columnName = TOUR_COLUMN)
    private MYTTour mTour;

    @DatabaseField(columnName = POSITION_COLUMN)
    private int mPosition;

    @DatabaseField(columnName = ENCODED_PATH_COLUMN)
    private String mEncodedPath;

    /**
     * ORMLite creates instances reflectively through this no-argument constructor.
     */
    public MYTPolyline() { }
}
