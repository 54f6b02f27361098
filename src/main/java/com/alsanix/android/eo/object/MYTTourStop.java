/*
 * Models one stop of a tour as a single object. ORMLite stores it in TOURSTOP_TABLE, Simple XML
 * fills it from a "point" element, and Java serialization and Android Parcel carry it between
 * components. Besides plain getters, it answers geofence and beacon questions through the
 * MYTGeoFence overrides, and it keeps quiz state, including the user's chosen answer ids as one
 * comma-joined string. Attachments, sub stops and quiz answers arrive in the mRelated* collections
 * and are copied on first access into transient cached lists; later reads, adds and both
 * serialization writers go through those caches, and both readers restore into the mRelated*
 * collections so the caches rebuild afterwards. Attachment and quiz media paths are built under
 * the storage folder for mTourVersionGroupID, which no XML element fills, so setTourVersionGroupId
 * decides where every path points.
 */
package com.alsanix.android.eo.object;

import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTCustomMarkerUtil;
import com.alsanix.android.util.MYTFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSAFileUtil;

/**
 * Represents an entity that contains information about one point on the tour route.
 *
 * Table name in database: TOURSTOP_TABLE
 */
@org.simpleframework.xml.Root(name = "point", strict = false)
@DatabaseTable(tableName = "TOURSTOP_TABLE")
public class MYTTourStop implements Serializable, Parcelable, Comparable<MYTTourStop>, MYTGeoFence
{
    /**
     * Fixes the serialized class version; changing it makes stops serialized with the old value
     * unreadable by Java deserialization.
     */
    private static final long serialVersionUID = 4142834555915176699L;
    private static final String TAG = "MYTTourStop";

    public static final String PRIMARY_KEY_COLUMN           = "primary_key";
    public static final String ID_COLUMN                    = "id";
    public static final String VERSION_GROUP_ID_COLUMN      = "version_group_id";
    public static final String LATITUDE_COLUMN              = "latitude";
    public static final String LONGITUDE_COLUMN             = "longitude";
    public static final String NAME_COLUMN                  = "name";
    public static final String POINT_DESCRIPTION_COLUMN     = "point_description";
    public static final String SUBTITLE_COLUMN              = "subtitle";
    public static final String AUDIO_TRANSCRIPT_COLUMN      = "audio_transcript";
    public static final String DIRECTIONS_COLUMN            = "directions";
    public static final String POSITION_COLUMN              = "position";
    public static final String STOP_NUMBER_COLUMN           = "stop_number";
    public static final String HAS_AUDIO_COLUMN             = "has_audio";
    public static final String CREATED_AT_COLUMN            = "created_at";
    public static final String UPDATED_AT_COLUMN            = "updated_at";
    public static final String CUSTOM_MARKER_NAME_COLUMN    = "custom_marker_name";
    public static final String TOUR_COLUMN                  = "tour";
    public static final String TOUR_ID_COLUMN               = "tour_id";
    public static final String TOUR_VERSION_GROUP_ID_COLUMN = "tour_version_group_id";
    public static final String PARENT_POINT_COLUMN          = "parent_point";
    public static final String PARENT_POINT_ID_COLUMN       = "parent_point_id";
    public static final String ATTACHMENT_COUNT_COLUMN      = "attachment_count";
    public static final String RELATED_ATTACHMENTS_COLUMN   = "related_attachments";
    public static final String RELATED_STOPS_COLUMN         = "related_stops";

    /**
     * Geofence override columns; each backs a boxed field, so "not set" stays distinct from zero
     * or false.
     */
    public static final String GEOFENCE_LATITUDE_COLUMN      = "geofence_latitude";
    public static final String GEOFENCE_LONGITUDE_COLUMN     = "geofence_longitude";
    public static final String GEOFENCE_ENABLED_COLUMN       = "geofence_enabled";
    public static final String GEOFENCE_RADIUS_COLUMN        = "geofence_radius";
    public static final String GEOFENCE_MIN_ALTITUDE         = "geofence_min_altitude";
    public static final String GEOFENCE_MAX_ALTITUDE         = "geofence_max_altitude";
    public static final String ADDITIONAL_SECTIONS_LABEL_COLUMN = "additional_sections_label";
    public static final String SLIDESHOW_SYNC_ENABLED_COLUMN = "slideshow_sync_enabled";

    /**
     * Column names used only by annotations inside this class.
     */
    private static final String KEYPAD_NUMBER_COLUMN         = "keypad_number";
    private static final String BEACON_MAJOR_COLUMN          = "beacon_major";
    private static final String BEACON_MINOR_COLUMN          = "beacon_minor";
    private static final String BEACON_UUID_COLUMN           = "beacon_uuid";
    private static final String BEACON_ATTRIBUTES_COLUMN     = "beacon_attributes";

    public static final String POINT_TYPE_COLUMN            = "point_type";
    public static final String QUIZ_TYPE_COLUMN             = "quiz_type";
    public static final String QUIZ_CORRECT                 = "quiz_correct";
    private static final String QUIZ_MAX_ATTEMPTS_COLUMN   = "quiz_max_attempts";
    private static final String QUIZ_MATCH_TEXT_COLUMN      = "quiz_match_text";
    public static final String QUIZ_CORRECT_ANSWER_COUNT_COLUMN = "quiz_correct_answer_count";
    private static final String QUIZ_ANSWERS_COLUMN             = "quiz_answers";
    /**
     * Backs the comma-joined answer id string that addQuizUserAnswer rewrites on every call.
     */
    public static final String QUIZ_USERS_SELECTED_ANSWERS      = "quiz_users_selected_answers";

    /**
     * Four nested upload records (correct and incorrect audio, correct and incorrect animation)
     * are flattened into seven columns each, with the icon following the same pattern below.
     */
    private static final String QUIZ_CORRECT_AUDIO_ID               = "quiz_correct_audio_id";
    private static final String QUIZ_CORRECT_AUDIO_CONTENT_TYPE     = "quiz_correct_audio_content_type";
    private static final String QUIZ_CORRECT_AUDIO_FILE_NAME        = "quiz_correct_audio_file_name";
    private static final String QUIZ_CORRECT_AUDIO_FILE_SIZE        = "quiz_correct_audio_file_size";
    private static final String QUIZ_CORRECT_AUDIO_FILE_HASH        = "quiz_correct_audio_file_hash";
    private static final String QUIZ_CORRECT_AUDIO_FILE_WIDTH       = "quiz_correct_audio_file_width";
    private static final String QUIZ_CORRECT_AUDIO_FILE_HEIGHT      = "quiz_correct_audio_file_height";
    private static final String QUIZ_INCORRECT_AUDIO_ID             = "quiz_incorrect_audio_id";
    private static final String QUIZ_INCORRECT_AUDIO_CONTENT_TYPE   = "quiz_incorrect_audio_content_type";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_NAME      = "quiz_incorrect_audio_file_name";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_SIZE      = "quiz_incorrect_audio_file_size";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_HASH      = "quiz_incorrect_audio_file_hash";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_WIDTH     = "quiz_incorrect_audio_file_width";
    private static final String QUIZ_INCORRECT_AUDIO_FILE_HEIGHT    = "quiz_incorrect_audio_file_height";
    private static final String QUIZ_CORRECT_ANIMATION_ID           = "quiz_correct_animation_id";
    private static final String QUIZ_CORRECT_ANIMATION_CONTENT_TYPE = "quiz_correct_animation_content_type";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_NAME    = "quiz_correct_animation_file_name";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_SIZE    = "quiz_correct_animation_file_size";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_HASH    = "quiz_correct_animation_file_hash";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_WIDTH   = "quiz_correct_animation_file_width";
    private static final String QUIZ_CORRECT_ANIMATION_FILE_HEIGHT  = "quiz_correct_animation_file_height";
    private static final String QUIZ_INCORRECT_ANIMATION_ID           = "quiz_incorrect_animation_id";
    private static final String QUIZ_INCORRECT_ANIMATION_CONTENT_TYPE = "quiz_incorrect_animation_content_type";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_NAME    = "quiz_incorrect_animation_file_name";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_SIZE    = "quiz_incorrect_animation_file_size";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_HASH    = "quiz_incorrect_animation_file_hash";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_WIDTH   = "quiz_incorrect_animation_file_width";
    private static final String QUIZ_INCORRECT_ANIMATION_FILE_HEIGHT  = "quiz_incorrect_animation_file_height";

    private static final String QUIZ_ICON_ID                = "quiz_icon_id";
    private static final String QUIZ_ICON_CONTENT_TYPE      = "quiz_icon_content_type";
    private static final String QUIZ_ICON_FILE_NAME         = "quiz_icon_file_name";
    private static final String QUIZ_ICON_FILE_SIZE         = "quiz_icon_file_size";
    private static final String QUIZ_ICON_FILE_HASH         = "quiz_icon_file_hash";
    private static final String QUIZ_ICON_FILE_WIDTH        = "quiz_icon_file_width";
    private static final String QUIZ_ICON_FILE_HEIGHT       = "quiz_icon_file_height";

    /**
     * Subfolder of the tour storage folder under which quiz audio, animations and icons sit, one
     * directory per upload id.
     */
    private static final String UPLOADED_FILES_DIR = "uploaded_files";

    /**
     * Content-type prefixes compared with startsWith in the attachment filters; TYPE_PANORAMA is a
     * complete MIME type, so only application/zip attachments count as panoramas.
     */
    public static final String TYPE_IMAGE = "image/";
    public static final String TYPE_VIDEO = "video/";
    public static final String TYPE_AUDIO = "audio/";
    public static final String TYPE_PANORAMA = "application/zip";

    public static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    /**
     * Local row key that ORMLite generates on insert. It is separate from mId, has no XML element,
     * and is still carried through the Parcel.
     */
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    private int mPrimaryKey;

    /**
     * Server-side id; it is the only element marked required, so Simple XML rejects a point that
     * lacks it.
     */
    @DatabaseField(columnName = ID_COLUMN)
    @org.simpleframework.xml.Element(name = "id", required = true)
    private long mId;

    /**
     * Returned by getUniqueId as the geofence id and checked by canShareStop; it stays 0 when the
     * XML omits it.
     */
    @DatabaseField(columnName = VERSION_GROUP_ID_COLUMN)
    @org.simpleframework.xml.Element(name = "version-group-id", required = false)
    public int mVersionGroupID;

    /**
     * Stop coordinates. isPointOnMap treats 0 on either axis as no location, and the geofence
     * centre getters fall back to these when no custom centre is stored.
     */
    @DatabaseField(columnName = LATITUDE_COLUMN)
    @org.simpleframework.xml.Element(name = "lat", required = false)
    private double mLat;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    @org.simpleframework.xml.Element(name = "lng", required = false)
    private double mLng;

    @DatabaseField(columnName = NAME_COLUMN)
    @org.simpleframework.xml.Element(name = "name", required = false)
    private String mName;

    @DatabaseField(columnName = POINT_DESCRIPTION_COLUMN)
    @org.simpleframework.xml.Element(name = "point-description", required = false)
    private String mPointDescription;

    /**
     * Ordering key for compareTo and isFirstStop; the same column name orders the child attachment
     * and sub stop collections.
     */
    @DatabaseField(columnName = POSITION_COLUMN)
    @org.simpleframework.xml.Element(name = "position", required = false)
    private int mPosition;

    @DatabaseField(columnName = STOP_NUMBER_COLUMN)
    @org.simpleframework.xml.Element(name = "stop-number", required = false)
    private int mStopNumber;

    @DatabaseField(columnName = HAS_AUDIO_COLUMN)
    @org.simpleframework.xml.Element(name = "has-audio", required = false)
    private boolean mHasAudio;

    @DatabaseField(columnName = ATTACHMENT_COUNT_COLUMN)
    @org.simpleframework.xml.Element(name = "attachment-count", required = false)
    private int mAttachmentCount;

    @DatabaseField(columnName = CREATED_AT_COLUMN)
    @org.simpleframework.xml.Element(name = "created-at", required = false)
    private Date mCreatedAt;

    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    @org.simpleframework.xml.Element(name = "updated-at", required = false)
    private Date mUpdatedAt;

    /**
     * Filled from the XML element "custom-marker-id"; the getter reports null as
     * MYTCustomMarkerUtil.NONE.
     */
    @DatabaseField(columnName = CUSTOM_MARKER_NAME_COLUMN)
    @org.simpleframework.xml.Element(name = "custom-marker-id", required = false)
    private String mCustomMarkerName;

    @DatabaseField(columnName = TOUR_ID_COLUMN)
    @org.simpleframework.xml.Element(name = "tour-id", required = false)
    private int mTourId;

    /**
     * Has no XML element, so it is set only through setTourVersionGroupId, the database or the
     * Parcel. Every file path method locates the tour storage folder from it.
     */
    @DatabaseField(columnName = TOUR_VERSION_GROUP_ID_COLUMN)
    private int mTourVersionGroupID;

    /**
     * 0 means no parent; hasParentStop and isSubStop both test this id rather than mParentStop.
     */
    @DatabaseField(columnName = PARENT_POINT_ID_COLUMN)
    @org.simpleframework.xml.Element(name = "parent-point-id", required = false)
    private int mParentStopId;

    @DatabaseField(columnName = SUBTITLE_COLUMN)
    @org.simpleframework.xml.Element(name = "subtitle", required = false)
    private String mSubtitle;

    @DatabaseField(columnName = AUDIO_TRANSCRIPT_COLUMN)
    @org.simpleframework.xml.Element(name = "audio-transcript", required = false)
    private String mAudioTranscript;

    @DatabaseField(columnName = DIRECTIONS_COLUMN)
    @org.simpleframework.xml.Element(name = "directions", required = false)
    private String mDirections;

    /**
     * Loaded eagerly by ORMLite in the children's position order, and restored by readObject and
     * the Parcel constructor; with no XML element, a freshly parsed stop has none. Callers read it
     * through getTourStopAttachments.
     */
    @ForeignCollectionField(columnName = RELATED_ATTACHMENTS_COLUMN, eager = true, orderColumnName = POSITION_COLUMN)
    public Collection<MYTTourStopAttachment> mRelatedStopAttachments;

    /**
     * Loaded and restored the same way as the attachments; getSubStops copies it once, dropping
     * panoramas on older API levels.
     */
    @ForeignCollectionField(columnName = RELATED_STOPS_COLUMN, eager = true, orderColumnName = POSITION_COLUMN)
    public Collection<MYTTourStop> mRelatedSubStops;

    /**
     * Foreign reference to the parent row. It is transient and left out of the Parcel, so after
     * either kind of round trip it is null and getParentStopVersionGroupId returns null even when
     * mParentStopId is set.
     */
    @DatabaseField(foreign = true, columnName = PARENT_POINT_COLUMN)
    private transient MYTTourStop mParentStop;

    @DatabaseField(foreign = true, columnName = TOUR_COLUMN)
    private transient MYTTour mTour;

    /**
     * Optional custom geofence centre; while it is null, getGeofenceLatitude and
     * getGeofenceLongitude use mLat and mLng.
     */
    @DatabaseField(columnName = GEOFENCE_LATITUDE_COLUMN)
    @org.simpleframework.xml.Element(name = "geofence-latitude", required = false)
    private Double mGeofenceLat;

    @DatabaseField(columnName = GEOFENCE_LONGITUDE_COLUMN)
    @org.simpleframework.xml.Element(name = "geofence-longitude", required = false)
    private Double mGeofenceLng;

    /**
     * isGeofenceEnabled reads null as enabled, but shouldDisplayAsBeacon needs an explicit true.
     */
    @DatabaseField(columnName = GEOFENCE_ENABLED_COLUMN)
    @org.simpleframework.xml.Element(name = "geofence-enabled", required = false)
    private Boolean mGeofenceEnabled;

    /**
     * When null, getGeofenceRadius reports 50.
     */
    @DatabaseField(columnName = GEOFENCE_RADIUS_COLUMN)
    @org.simpleframework.xml.Element(name = "geofence-radius", required = false)
    private Integer mGeofenceRadius;

    @DatabaseField(columnName = GEOFENCE_MIN_ALTITUDE)
    @org.simpleframework.xml.Element(name = "geofence-min-altitude", required = false)
    private Integer mGeofenceMinAltitude;

    @DatabaseField(columnName = GEOFENCE_MAX_ALTITUDE)
    @org.simpleframework.xml.Element(name = "geofence-max-altitude", required = false)
    private Integer mGeofenceMaxAltitude;

    @DatabaseField(columnName = ADDITIONAL_SECTIONS_LABEL_COLUMN)
    @org.simpleframework.xml.Element(name = "additional-sections-label", required = false)
    private String mAdditionalSectionsLabel;

    /**
     * When null, isSlideshowSyncEnabled reports true.
     */
    @DatabaseField(columnName = SLIDESHOW_SYNC_ENABLED_COLUMN)
    @org.simpleframework.xml.Element(name = "slideshow-sync-enabled", required = false)
    private Boolean mSlideshowSyncEnabled;

    @DatabaseField(columnName = KEYPAD_NUMBER_COLUMN)
    @org.simpleframework.xml.Element(name = "keypad-number", required = false)
    private String mKeypadNumber;

    @DatabaseField(columnName = BEACON_MAJOR_COLUMN)
    @org.simpleframework.xml.Element(name = "beacon-major", required = false)
    private Integer mBeaconMajor;

    @DatabaseField(columnName = BEACON_MINOR_COLUMN)
    @org.simpleframework.xml.Element(name = "beacon-minor", required = false)
    private Integer mBeaconMinor;

    /**
     * Any non-empty value makes isBeacon true.
     */
    @DatabaseField(columnName = BEACON_UUID_COLUMN)
    @org.simpleframework.xml.Element(name = "beacon-uuid", required = false)
    private String mBeaconUuid;

    /**
     * Raw key that getPointType turns into a PointType; null or unknown keys become INFO_PAGE.
     */
    @DatabaseField(columnName = POINT_TYPE_COLUMN)
    @org.simpleframework.xml.Element(name = "point-type", required = false)
    private String mPointType;

    /**
     * Raw key; any non-null value makes isQuizStop true, even one that QuizType doesn't recognise.
     */
    @DatabaseField(columnName = QUIZ_TYPE_COLUMN)
    @org.simpleframework.xml.Element(name = "quiz-type", required = false)
    private String mQuizType;

    @DatabaseField(columnName = QUIZ_MAX_ATTEMPTS_COLUMN)
    @org.simpleframework.xml.Element(name = "quiz-max-attempts", required = false)
    private Integer mQuizMaxAttempts;

    @DatabaseField(columnName = QUIZ_MATCH_TEXT_COLUMN)
    @org.simpleframework.xml.Element(name = "quiz-match-text", required = false)
    private String mQuizMatchText;

    @DatabaseField(columnName = QUIZ_CORRECT_ANSWER_COUNT_COLUMN)
    @org.simpleframework.xml.Element(name = "quiz-correct-answer-count", required = false)
    private Integer mQuizCorrectAnswerCount;

    /**
     * Filled by ORMLite ordered by answer id and by Simple XML from the quiz-answers list;
     * getQuizAnswers copies it into a transient cache on first use.
     */
    @ForeignCollectionField(columnName = QUIZ_ANSWERS_COLUMN, eager = true, orderColumnName = ID_COLUMN)
    @org.simpleframework.xml.ElementList(name = "quiz-answers", required = false)
    private Collection<MYTTourStopQuizAnswer> mRelatedQuizAnswers;

    // CSV list of quiz answer ids
    @DatabaseField(columnName = QUIZ_USERS_SELECTED_ANSWERS)
    private String mSelectedAnswerIds;

    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_ID)
    @org.simpleframework.xml.Element(name = "id", required = false)
    @org.simpleframework.xml.Path("correct-audio")
    private Integer mCorrectAudioId;

    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_CONTENT_TYPE)
    @org.simpleframework.xml.Element(name = "upload_content_type", required = false)
    @org.simpleframework.xml.Path("correct-audio")
    private String mCorrectAudioContentType;

    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_NAME)
    @org.simpleframework.xml.Element(name = "upload-file-name", required = false)
    @org.simpleframework.xml.Path("correct-audio")
    private String mCorrectAudioFileName;

    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_SIZE)
    @org.simpleframework.xml.Element(name = "upload-file-size", required = false)
    @org.simpleframework.xml.Path("correct-audio")
    private int mCorrectAudioFileSize;

    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_HASH)
    @org.simpleframework.xml.Element(name = "upload-file-hash", required = false)
    @org.simpleframework.xml.Path("correct-audio")
    private String mCorrectAudioFileHash;

    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_WIDTH)
    @org.simpleframework.xml.Element(name = "upload-file-width", required = false)
    @org.simpleframework.xml.Path("correct-audio")
    private Integer mCorrectAudioFileWidth;

    @DatabaseField(columnName = QUIZ_CORRECT_AUDIO_FILE_HEIGHT)
    @org.simpleframework.xml.Element(name = "upload-file-height", required = false)
    @org.simpleframework.xml.Path("correct-audio")
    private Integer mCorrectAudioFileHeight;

    /**
     * Incorrect-audio upload; getUriForIncorrectAudioFile needs both id and file name to be
     * present.
     */
    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_ID)
    @org.simpleframework.xml.Element(name = "id", required = false)
    @org.simpleframework.xml.Path("incorrect-audio")
    private Integer mIncorrectAudioId;

    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_CONTENT_TYPE)
    @org.simpleframework.xml.Element(name = "upload_content_type", required = false)
    @org.simpleframework.xml.Path("incorrect-audio")
    private String mIncorrectAudioContentType;

    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_NAME)
    @org.simpleframework.xml.Element(name = "upload-file-name", required = false)
    @org.simpleframework.xml.Path("incorrect-audio")
    private String mIncorrectAudioFileName;

    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_SIZE)
    @org.simpleframework.xml.Element(name = "upload-file-size", required = false)
    @org.simpleframework.xml.Path("incorrect-audio")
    private Integer mIncorrectAudioFileSize;

    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_HASH)
    @org.simpleframework.xml.Element(name = "upload-file-hash", required = false)
    @org.simpleframework.xml.Path("incorrect-audio")
    private String mIncorrectAudioFileHash;

    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_WIDTH)
    @org.simpleframework.xml.Element(name = "upload-file-width", required = false)
    @org.simpleframework.xml.Path("incorrect-audio")
    private Integer mIncorrectAudioFileWidth;

    @DatabaseField(columnName = QUIZ_INCORRECT_AUDIO_FILE_HEIGHT)
    @org.simpleframework.xml.Element(name = "upload-file-height", required = false)
    @org.simpleframework.xml.Path("incorrect-audio")
    private Integer mIncorrectAudioFileHeight;

    /**
     * Correct-animation upload, resolved by getCorrectAnimationFile.
     */
    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_ID)
    @org.simpleframework.xml.Element(name = "id", required = false)
    @org.simpleframework.xml.Path("correct-animation")
    private Integer mCorrectAnimationId;

    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_CONTENT_TYPE)
    @org.simpleframework.xml.Element(name = "upload_content_type", required = false)
    @org.simpleframework.xml.Path("correct-animation")
    private String mCorrectAnimationContentType;

    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_NAME)
    @org.simpleframework.xml.Element(name = "upload-file-name", required = false)
    @org.simpleframework.xml.Path("correct-animation")
    private String mCorrectAnimationFileName;

    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_SIZE)
    @org.simpleframework.xml.Element(name = "upload-file-size", required = false)
    @org.simpleframework.xml.Path("correct-animation")
    private Integer mCorrectAnimationFileSize;

    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_HASH)
    @org.simpleframework.xml.Element(name = "upload-file-hash", required = false)
    @org.simpleframework.xml.Path("correct-animation")
    private String mCorrectAnimationFileHash;

    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_WIDTH)
    @org.simpleframework.xml.Element(name = "upload-file-width", required = false)
    @org.simpleframework.xml.Path("correct-animation")
    private Integer mCorrectAnimationFileWidth;

    @DatabaseField(columnName = QUIZ_CORRECT_ANIMATION_FILE_HEIGHT)
    @org.simpleframework.xml.Element(name = "upload-file-height", required = false)
    @org.simpleframework.xml.Path("correct-animation")
    private Integer mCorrectAnimationFileHeight;

    /**
     * Incorrect-animation upload, resolved by getInCorrectAnimationFile.
     */
    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_ID)
    @org.simpleframework.xml.Element(name = "id", required = false)
    @org.simpleframework.xml.Path("incorrect-animation")
    private Integer mIncorrectAnimationId;

    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_CONTENT_TYPE)
    @org.simpleframework.xml.Element(name = "upload_content_type", required = false)
    @org.simpleframework.xml.Path("incorrect-animation")
    private String mIncorrectAnimationContentType;

    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_NAME)
    @org.simpleframework.xml.Element(name = "upload-file-name", required = false)
    @org.simpleframework.xml.Path("incorrect-animation")
    private String mIncorrectAnimationFileName;

    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_SIZE)
    @org.simpleframework.xml.Element(name = "upload-file-size", required = false)
    @org.simpleframework.xml.Path("incorrect-animation")
    private String mIncorrectAnimationFileSize;

    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_HASH)
    @org.simpleframework.xml.Element(name = "upload-file-hash", required = false)
    @org.simpleframework.xml.Path("incorrect-animation")
    private String mIncorrectAnimationFileHash;

    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_WIDTH)
    @org.simpleframework.xml.Element(name = "upload-file-width", required = false)
    @org.simpleframework.xml.Path("incorrect-animation")
    private Integer mIncorrectAnimationFileWidth;

    @DatabaseField(columnName = QUIZ_INCORRECT_ANIMATION_FILE_HEIGHT)
    @org.simpleframework.xml.Element(name = "upload-file-height", required = false)
    @org.simpleframework.xml.Path("incorrect-animation")
    private Integer mIncorrectAnimationFileHeight;

    /**
     * Outcome of the user's attempt. It has no XML element, so only the database and the Parcel
     * keep it, and null means no outcome has been recorded.
     */
    @DatabaseField(columnName = QUIZ_CORRECT)
    private Boolean mQuizCorrect;

    /**
     * Quiz icon upload; getQuizIconFilePath uses the id as the directory and derives the display
     * and thumbnail names from the file name.
     */
    @DatabaseField(columnName = QUIZ_ICON_ID)
    @org.simpleframework.xml.Element(name = "id", required = false)
    @org.simpleframework.xml.Path("icon")
    private Integer mQuizIconId;

    @DatabaseField(columnName = QUIZ_ICON_CONTENT_TYPE)
    @org.simpleframework.xml.Element(name = "upload_content_type", required = false)
    @org.simpleframework.xml.Path("icon")
    private String mQuizIconContentType;

    @DatabaseField(columnName = QUIZ_ICON_FILE_NAME)
    @org.simpleframework.xml.Element(name = "upload-file-name", required = false)
    @org.simpleframework.xml.Path("icon")
    private String mQuizIconFileName;

    @DatabaseField(columnName = QUIZ_ICON_FILE_SIZE)
    @org.simpleframework.xml.Element(name = "upload-file-size", required = false)
    @org.simpleframework.xml.Path("icon")
    private Integer mQuizIconFileSize;

    @DatabaseField(columnName = QUIZ_ICON_FILE_HASH)
    @org.simpleframework.xml.Element(name = "upload-file-hash", required = false)
    @org.simpleframework.xml.Path("icon")
    private String mQuizIconFileHash;

    @DatabaseField(columnName = QUIZ_ICON_FILE_WIDTH)
    @org.simpleframework.xml.Element(name = "upload-file-width", required = false)
    @org.simpleframework.xml.Path("icon")
    private Integer mQuizIconFileWidth;

    @DatabaseField(columnName = QUIZ_ICON_FILE_HEIGHT)
    @org.simpleframework.xml.Element(name = "upload-file-height", required = false)
    @org.simpleframework.xml.Path("icon")
    private Integer mQuizIconFileHeight;

    @DatabaseField(columnName = BEACON_ATTRIBUTES_COLUMN)
    @org.simpleframework.xml.Element(name = "beacon-attributes", required = false)
    private String mBeaconAttributes;


    public long getId()
    {
        return mId;
    }

    public int getVersionGroupId()
    {
        return mVersionGroupID;
    }

    public double getLatitude()
    {
        return mLat;
    }

    public double getLongitude()
    {
        return mLng;
    }

    public String getName()
    {
        return mName;
    }

    public String getPointDescription()
    {
        return mPointDescription;
    }

    /**
     * TextUtils.isEmpty counts both null and "" as absent, here and in the other has* text checks.
     */
    public boolean hasDescription() { return !TextUtils.isEmpty(mPointDescription); }

    public String getSubtitle()
    {
        return mSubtitle;
    }

    public boolean hasSubtitle()
    {
        return !TextUtils.isEmpty(mSubtitle);
    }

    public String getAudioTranscript()
    {
        return mAudioTranscript;
    }

    public boolean hasAudioTranscript() { return !TextUtils.isEmpty(mAudioTranscript); }

    public String getDirections()
    {
        return mDirections;
    }

    public boolean hasDirections() { return !TextUtils.isEmpty(mDirections); }

    public int getPosition()
    {
        return mPosition;
    }

    public int getStopNumber()
    {
        return mStopNumber;
    }

    public boolean hasAudio()
    {
        return mHasAudio;
    }

    public int getAttachmentCount()
    {
        return mAttachmentCount;
    }


    public Date getCreatedAt()
    {
        return mCreatedAt;
    }

    public Date getUpdatedAt()
    {
        return mUpdatedAt;
    }

    public void setTour(MYTTour tour) { mTour = tour; }

    public int getTourId() { return mTourId; }

    public void setTourId(int tourId) { mTourId = tourId; }

    public int getParentStopId() { return mParentStopId; }

    /**
     * Boxes the parent's int version group id; the result is null whenever mParentStop isn't
     * loaded, which includes every stop restored from a Parcel or a serialized stream.
     */
    public Integer getParentStopVersionGroupId() { return mParentStop == null ? null : mParentStop.getVersionGroupId(); }

    public boolean hasParentStop() { return mParentStopId != 0; }

    public void setParentStop(MYTTourStop parentStop) { mParentStop = parentStop; }

    public int getTourVersionGroupId() { return mTourVersionGroupID; }

    public void setTourVersionGroupId(int tourVersionGroupId) { mTourVersionGroupID = tourVersionGroupId; }

    /**
     * These three return the stored overrides as they are, null included, with no fallback to the
     * stop coordinates or the default radius.
     */
    public @Nullable Integer getCustomGeofenceRadius() { return mGeofenceRadius; }

    public @Nullable Double getCustomGeofenceLat() { return mGeofenceLat; }

    public @Nullable Double getCustomGeofenceLng() { return mGeofenceLng; }

    /**
     * A missing flag counts as enabled.
     */
    public boolean isGeofenceEnabled() { return mGeofenceEnabled == null ? true : mGeofenceEnabled; }

    /**
     * Both custom coordinates must be present and non-zero; a custom centre stored as exactly 0 on
     * either axis counts as absent here.
     */
    public boolean hasGeofenceLocation() { return mGeofenceLat != null && mGeofenceLng != null && mGeofenceLat != 0 && mGeofenceLng != 0; }

    public @Nullable String getAdditionalSectionsLabel() { return mAdditionalSectionsLabel; }

    public boolean isSlideshowSyncEnabled() { return mSlideshowSyncEnabled == null ? true : mSlideshowSyncEnabled; }

    public @Nullable String getKeypadNumber() { return mKeypadNumber; }

    /**
     * Needs the geofence flag set explicitly true and a non-empty beacon UUID; the
     * null-means-enabled default of isGeofenceEnabled doesn't apply.
     */
    public boolean shouldDisplayAsBeacon() { return mGeofenceEnabled != null && mGeofenceEnabled && !TextUtils.isEmpty(mBeaconUuid); }

    @Override
    public @Nullable Integer getBeaconMajor() { return mBeaconMajor; }

    @Override
    public @Nullable Integer getBeaconMinor() { return mBeaconMinor; }

    @Override
    public @Nullable String getBeaconUuid() { return mBeaconUuid; }

    @Override
    public @Nullable String getBeaconAttributes() { return mBeaconAttributes; }

    // Quiz related
    public @Nullable QuizType getQuizType() { return QuizType.getTypeForKey(mQuizType); }

    /**
     * True for any non-null quiz key, so a stop with an unrecognised key is a quiz stop while
     * getQuizType returns null.
     */
    public boolean isQuizStop() { return mQuizType != null;             }

    /**
     * 0 when no limit is stored.
     */
    public int getQuizMaxAttempts() { return mQuizMaxAttempts != null ? mQuizMaxAttempts : 0;            }

    public @Nullable String getQuizMatchText() { return mQuizMatchText;                      }

    /**
     * Wraps this stop in a new MYTTourStopQuiz on every call; nothing is cached.
     */
    public @NonNull MYTTourStopQuiz getQuiz() { return new MYTTourStopQuiz(this);      }

    /**
     * On the first call, copies mRelatedQuizAnswers into the transient mQuizAnswers list, then
     * returns that same list on later calls, so all callers share and may modify one list. Later
     * changes to mRelatedQuizAnswers aren't seen until the cache is null again, as it is after
     * deserialization.
     */
    public @NonNull List<MYTTourStopQuizAnswer> getQuizAnswers()
    {
        if (mQuizAnswers == null)
        {
            mQuizAnswers = new ArrayList<>();
            if (!JSAArrayUtil.isEmpty(mRelatedQuizAnswers)) { mQuizAnswers.addAll(mRelatedQuizAnswers); }
        }
        return mQuizAnswers;
    }

    /**
     * Stored string as is, e.g. "12,7"; null while no answer has been added.
     */
    public @Nullable String getSelectedAnswerIdsConcat()
    {
        return mSelectedAnswerIds;
    }

    /**
     * Parses the stored ids back into Longs: "12,7" gives [12, 7], and null gives an empty list.
     * The string may hold only decimal numbers between commas; any other token, including an empty
     * one, makes Long.parseLong throw NumberFormatException.
     */
    List<Long> getSelectedAnswerIds()
    {
        if (mSelectedAnswerIds == null)
        {
            return new ArrayList<>();
        }
        else
        {
            String[] userAnswers = mSelectedAnswerIds.split(",");
            return JSAArrayUtil.map(userAnswers, new JSAArrayUtil.MapFunction<String, Long>() { @Override public Long map(String text) { return Long.parseLong(text);  } });
        }
    }

    /**
     * Appends by parsing, adding and re-joining: null plus 30 gives "30", and "12,7" plus 30 gives
     * "12,7,30". Nothing is deduplicated, so adding 7 again yields "12,7,30,7".
     */
    public void addQuizUserAnswer(Long answerId)
    {
        if (mSelectedAnswerIds == null)
        {
            ArrayList<Long> answerIds = new ArrayList<>();
            answerIds.add(answerId);
            mSelectedAnswerIds = TextUtils.join(",", answerIds);
        }
        else
        {
            ArrayList<Long> answerIds = JSAArrayUtil.map(mSelectedAnswerIds.split(","), new JSAArrayUtil.MapFunction<String, Long>() { @Override public Long map(String text) { return Long.parseLong(text); } });
            answerIds.add(answerId);
            mSelectedAnswerIds = TextUtils.join(",", answerIds);
        }
    }

    public @Nullable Boolean quizAnsweredCorrectly() { return mQuizCorrect;              }

    /**
     * Package-private; passing null leaves the result unrecorded, which quizAnsweredCorrectly
     * reports differently from false.
     */
    void setQuizCorrect(Boolean quizCorrect) { Log.d("MYTSetYourStopQuizCorre", "setQuizCorrect: "); mQuizCorrect = quizCorrect; }

    /**
     * The version group id doubles as the geofence id; it is 0 when the XML omitted it.
     */
    @Override
    public @NonNull Integer getUniqueId()
    {
        return mVersionGroupID;
    }

    /**
     * Title and notification text are both the stop name, and the geofence body is always empty.
     */
    @Override
    public @NonNull String getTitle()
    {
        return mName;
    }

    @Override
    public @NonNull String getGeofenceBody()
    {
        return "";
    }

    @Override
    public @NonNull String getNotificationText()
    {
        return mName;
    }

    /**
     * Uses the custom centre when stored, otherwise the stop's own coordinate; a stored custom 0
     * is used as is, unlike in hasGeofenceLocation.
     */
    @Override
    public double getGeofenceLatitude()
    {
        return mGeofenceLat != null ? mGeofenceLat : mLat;
    }

    @Override
    public double getGeofenceLongitude()
    {
        return mGeofenceLng != null ? mGeofenceLng : mLng;
    }

    /**
     * 50 when no custom radius is stored.
     */
    @Override
    public @NonNull Integer getGeofenceRadius()
    {
        return mGeofenceRadius != null ? mGeofenceRadius : 50;
    }

    @Override
    public @Nullable Integer getGeofenceMinAltitude()
    {
        return mGeofenceMinAltitude;
    }

    @Override
    public @Nullable Integer getGeofenceMaxAltitude()
    {
        return mGeofenceMaxAltitude;
    }

    /**
     * Fixed answers: a stop never reports itself triggered and always reports itself a tour
     * geofence.
     */
    @Override
    public boolean isTriggered()
    {
        return false;
    }

    @Override
    public boolean isTourGeofence()
    {
        return true;
    }

    /**
     * Any non-empty UUID counts, whatever the geofence flag, unlike shouldDisplayAsBeacon.
     */
    @Override
    public boolean isBeacon() { return !TextUtils.isEmpty(mBeaconUuid); }

    /*
     |==============================================================================================
     | Point Data
     |==============================================================================================
     */

    // Cached attachment list, built lazily from mRelatedStopAttachments
    private transient List<MYTTourStopAttachment> mTourStopAttachments;

    /**
     * Transient cache behind getQuizAnswers; null until first use and again after deserialization.
     */
    private transient List<MYTTourStopQuizAnswer> mQuizAnswers;

    /**
     * Replaces the attachment cache outright and leaves mRelatedStopAttachments untouched; the
     * next Parcel or stream write sends the supplied list.
     */
    public void setTourStopAttachments(List<MYTTourStopAttachment> tourStopAttachments)
    {
        this.mTourStopAttachments = tourStopAttachments;
    }

    /**
     * Copies mRelatedStopAttachments into the transient cache once and returns the same list
     * afterwards; addAttachment, the type filters and both serialization writers all read through
     * it.
     */
    public List<MYTTourStopAttachment> getTourStopAttachments()
    {
        if (mTourStopAttachments == null)
        {
                mTourStopAttachments = new ArrayList<>();
                if (!JSAArrayUtil.isEmpty(mRelatedStopAttachments))
                {
                    mTourStopAttachments.addAll(mRelatedStopAttachments);
                }

        }
        return mTourStopAttachments;
    }

    /**
     * Adds to the cache only and uses the attachment's equals to skip duplicates; the ORMLite
     * collection is not changed.
     */
    public void addAttachment(MYTTourStopAttachment tourStopAttachment)
    {
        if (!getTourStopAttachments().contains(tourStopAttachment))
        {
            getTourStopAttachments().add(tourStopAttachment);
        }
    }


    /**
     * Builds a fresh list of image and video attachments in cache order. Each attachment's content
     * type must be non-null, because startsWith is called on it.
     */
    public List<MYTTourStopAttachment>  getTourStopImages()
    {

        List<MYTTourStopAttachment> imagesAttachments = new ArrayList<>();
        for ( MYTTourStopAttachment tsa : getTourStopAttachments())
        {
            if (tsa.getContentType().startsWith(TYPE_IMAGE) || tsa.getContentType().startsWith(TYPE_VIDEO))
            {
                imagesAttachments.add(tsa);
            }
        }
        return imagesAttachments;
    }

    /**
     * Returns the first attachment whose content type starts with "audio/", or null when there is
     * none.
     */
    public MYTTourStopAttachment getTourStopAudio()
    {
        MYTTourStopAttachment audioAttachment = null;
        for ( MYTTourStopAttachment tsa : getTourStopAttachments())
        {
            if (tsa.getContentType().startsWith(TYPE_AUDIO))
            {
                audioAttachment = tsa;
                break;
            }
        }
        return audioAttachment;
    }

    /**
     * Returns the first application/zip attachment, or null when there is none.
     */
    public @Nullable MYTTourStopAttachment getTourStopPanorama()
    {
        MYTTourStopAttachment panoramaAttachment = null;
        for ( MYTTourStopAttachment tsa : getTourStopAttachments())
        {
            if (tsa.getContentType().startsWith(TYPE_PANORAMA))
            {
                panoramaAttachment = tsa;
                break;
            }
        }
        return panoramaAttachment;
    }

    /*
    |==============================================================================================
    | SubStops Data
    |==============================================================================================
    */

    private transient List<MYTTourStop> mSubStops;

    /**
     * Replaces the sub stop cache directly, so the panorama filter in getSubStops is not applied
     * to this list.
     */
    public void setSubStops(List<MYTTourStop> subStops)
    {
        this.mSubStops = subStops;
    }

    /**
     * Builds the cache once: on API 21 and later every related sub stop is kept, and below it
     * PANORAMA stops are dropped. getPointType maps a missing key to INFO_PAGE, so a stop with no
     * type is kept. The filter runs only while building, so lists from setSubStops or addSubStop
     * are never filtered.
     */
    public List<MYTTourStop> getSubStops()
    {
        if (mSubStops == null) {
            mSubStops = new ArrayList<>();
            if (!JSAArrayUtil.isEmpty(mRelatedSubStops))
            {
                for (MYTTourStop tourStop : mRelatedSubStops)
                {
                    // Panorama sub stops are only shown on API 21+
                    if (tourStop.getPointType().equals(PointType.PANORAMA)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mSubStops.add(tourStop);
                        }
                    } else {
                        mSubStops.add(tourStop);
                    }
                }
            }
        }

        return mSubStops;
    }

    /**
     * This class doesn't override equals, so contains compares references; a separate copy of an
     * existing stop is added again.
     */
    public void addSubStop(MYTTourStop subStop)
    {
        if (!getSubStops().contains(subStop))
        {
            getSubStops().add(subStop);
        }
    }

    /**
     * Both coordinates must be non-zero, so a stop lying exactly on the equator or the prime
     * meridian reports false.
     */
    public boolean isPointOnMap()
    {
        return getLatitude() != 0 && getLongitude() != 0;
    }


    /**
     * Uses the same test as hasParentStop: a non-zero parent id.
     */
    public boolean isSubStop()
    {
        boolean ret = false;
        if ( mParentStopId != 0 )
        {
            ret = true;
        }
        return ret;

    }

    /**
     * Goes through getSubStops, so on API levels below 21 a stop whose only children are panoramas
     * reports none.
     */
    public boolean hasSubStops()
    {
        return getSubStops().size() != 0;
    }

    /**
     * Position 0 marks the first stop.
     */
    public boolean isFirstStop()
    {
        return mPosition == 0;
    }

    public String getCustomMarkerName()
    {
        return (mCustomMarkerName != null) ? mCustomMarkerName : MYTCustomMarkerUtil.NONE;
    }

    /**
     * Stores NONE for null, so the stored value matches what getCustomMarkerName would report
     * anyway.
     */
    public void setCustomMarkerName( String customMarkerName )
    {
        if (customMarkerName != null)
        {
            mCustomMarkerName = customMarkerName;
        }
        else
        {
            mCustomMarkerName = MYTCustomMarkerUtil.NONE;
        }
    }

    /*
     |==============================================================================================
     | File Path Information
     |==============================================================================================
     */

    public String getAbsoluteFilePath(MYTTourStopAttachment tourStopAttachment)
    {
        StringBuilder pathStringBuilder = new StringBuilder();

        try
        {
            File externalFilesDir = MYTFileUtil.getTourStorageFolder( this.mTourVersionGroupID );
            pathStringBuilder
                    .append(externalFilesDir.getPath())
                    .append(File.separator)
                    .append("attachments")
                    .append(File.separator)
                    .append(tourStopAttachment.getAttachmentId())
                    .append(File.separator)
                    .append(tourStopAttachment.getFilename());
        }
        catch ( IOException ioException )
        {
            ioException.printStackTrace();
        }

        return pathStringBuilder.toString();
    }

    public String getFilePathUIL(MYTTourStopAttachment imageAttachment)
    {
        StringBuilder pathStringBuilder = new StringBuilder();

        pathStringBuilder
                .append("file://")
                .append( getFilePath( imageAttachment ) );

        return pathStringBuilder.toString();
    }

    /**
     * The first matching kind wins, tested in the order audio, image, local video, YouTube. Images
     * get the display variant and local videos a thumbnail; audio, YouTube and unmatched
     * attachments all get the plain absolute path.
     */
    public String getFilePath(MYTTourStopAttachment attachment)
    {
        if (attachment.isAudio())
        {
            return getAudioFilePath(attachment);
        }
        else if (attachment.isImage())
        {
            return getImageFilePath(attachment);
        }
        else if (attachment.isLocalVideo())
        {
            return getVideoThumbFilePath(attachment);
        }
        else if (attachment.isYoutubeVideo())
        {
            return getAbsoluteFilePath(attachment);
        }
        return getAbsoluteFilePath(attachment);
    }

    /**
     * Cuts at the last ".jpg" in the whole path and appends "_display.jpg", so ".../42/photo.jpg"
     * becomes ".../42/photo_display.jpg". Paths without ".jpg", such as one ending "photo.png",
     * are returned unchanged.
     */
    private String getImageFilePath(MYTTourStopAttachment attachment)
    {
        String path = getAbsoluteFilePath(attachment);
        if (path.contains(".jpg"))
        {
            path = path.substring(0, path.lastIndexOf(".jpg")) + "_display.jpg";
        }
        return path;
    }

    private String getAudioFilePath(MYTTourStopAttachment attachment)
    {
        return getAbsoluteFilePath(attachment);
    }
    //video thumbs
    private String getVideoThumbFilePath(MYTTourStopAttachment attachment)
    {
        // Swaps the file's extension for "_display.jpg": "clip.mp4" gives
        // ".../42/clip_display.jpg". String.replace substitutes every occurrence of the extension
        // anywhere in the path. The file name must contain a dot, since lastIndexOf otherwise
        // returns -1 and substring throws.
        String path = getAbsoluteFilePath(attachment);
        String fileName = attachment.getFilename();
        String suffix = fileName.substring(fileName.lastIndexOf('.'), fileName.length());
        return path.replace(suffix, "_display.jpg");
    }

    /**
     * A stop can be shared only when it has a non-zero version group id.
     */
    public boolean canShareStop()
    {
        int versionGroupId = getVersionGroupId();
        return (versionGroupId != 0);
    }
    /*
    **********************************************************************************************
    * Enumerations
    **********************************************************************************************
    */

    public enum PointType
    {
        /**
         * Each constant carries the exact key stored in mPointType and in the XML point-type
         * element.
         */
        INFO_PAGE( "information_page" ),
        PANORAMA( "panorama" ),
        QUIZ_QUESTION("quiz_question"),
        QUIZ_SCORE("quiz_score"),
        ;

        private @NonNull final String mKey;
        PointType(@NonNull String key) { mKey = key; }

        /**
         * Null and unrecognised keys both fall back to INFO_PAGE, so the result is never null:
         * "panorama" gives PANORAMA and "video" gives INFO_PAGE. Matching is exact and
         * case-sensitive.
         */
        public static @NonNull PointType getTypeForKey(@Nullable String key)
        {
            return (key == null)             ? INFO_PAGE      :
                    (key.equals(INFO_PAGE.mKey))   ? INFO_PAGE      :
                            (key.equals(PANORAMA.mKey))    ? PANORAMA       :
                                    (key.equals(QUIZ_QUESTION.mKey))? QUIZ_QUESTION :
                                            (key.equals(QUIZ_SCORE.mKey)   )?QUIZ_SCORE :
                                                INFO_PAGE;
        }

        public @NonNull String getKey() { return mKey; }
    }

    /**
     * Quiz kinds keyed by the strings stored in mQuizType.
     */
    public enum QuizType
    {
        TEXT( "text" ),
        MATCH_TEXT( "match_text" ),
        IMAGE( "image" );

        private @NonNull final String mKey;
        QuizType(@NonNull String key) { mKey = key; }

        /**
         * Unlike PointType, returns null for null or unrecognised keys; "Text" gives null because
         * equals is case-sensitive.
         */
        public static @Nullable QuizType getTypeForKey(@Nullable String key)
        {
            QuizType type = null;
            if (key != null)
            {
                if      (key.equals(TEXT.mKey))       { type = TEXT;       }
                else if (key.equals(MATCH_TEXT.mKey)) { type = MATCH_TEXT; }
                else if (key.equals(IMAGE.mKey))      { type = IMAGE;      }
            }
            return type;
        }

    }


    /*
    |==============================================================================================
    | Serializable and Parcelable Handling
    |==============================================================================================
    */

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Writes the default fields, then the three cached lists in a fixed order that readObject
        // reads back in the same order. Calling the getters builds any cache that isn't built yet,
        // and the sub stop list written has already passed the panorama filter.
        out.defaultWriteObject();
        out.writeObject(getSubStops());
        out.writeObject(getTourStopAttachments());
        out.writeObject(getQuizAnswers());
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        // Reads the lists into the mRelated* fields, overwriting what defaultReadObject put there;
        // the transient caches come back null and the getters rebuild them from these lists. The
        // casts check only List, so if the read order differed from the write order, the
        // ClassCastException would appear later, when elements are used.
        in.defaultReadObject();
        mRelatedSubStops = (List<MYTTourStop>) in.readObject();
        mRelatedStopAttachments = (List<MYTTourStopAttachment>) in.readObject();
        mRelatedQuizAnswers = (List<MYTTourStopQuizAnswer>) in.readObject();
    }


    /**
     * Sorts ascending by position: positions 3 and 5 give -2, so 3 comes first, and equal
     * positions compare as 0.
     */
    @Override
    public int compareTo(MYTTourStop anotherTourStop)
    {
        return mPosition - anotherTourStop.mPosition;
    }


    /**
     * No-argument constructor that ORMLite and Simple XML use to create instances by reflection.
     */
    public MYTTourStop() { }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Parcel data carries no field names, so this write order must match the Parcel constructor
     * exactly. Boxed fields go through writeValue so null survives, and strings use writeString;
     * mCorrectAudioFileSize is a plain int and uses writeInt. mTour and mParentStop are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.mPrimaryKey);
        dest.writeLong(this.mId);
        dest.writeInt(this.mVersionGroupID);
        dest.writeDouble(this.mLat);
        dest.writeDouble(this.mLng);
        dest.writeString(this.mName);
        dest.writeString(this.mPointDescription);
        dest.writeInt(this.mPosition);
        dest.writeInt(this.mStopNumber);
        dest.writeByte(this.mHasAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mAttachmentCount);
        // Dates travel as epoch milliseconds, with -1 standing for null.
        dest.writeLong(this.mCreatedAt != null ? this.mCreatedAt.getTime() : -1);
        dest.writeLong(this.mUpdatedAt != null ? this.mUpdatedAt.getTime() : -1);
        dest.writeString(this.mCustomMarkerName);
        dest.writeInt(this.mTourId);
        dest.writeInt(this.mTourVersionGroupID);
        dest.writeInt(this.mParentStopId);
        dest.writeString(this.mSubtitle);
        dest.writeString(this.mAudioTranscript);
        dest.writeString(this.mDirections);

        // Written from the caches, so the arrays include any changes made through setters or add
        // methods; the constructor reads them back into the mRelated* collections.
        dest.writeArray(getTourStopAttachments().toArray());
        dest.writeArray(getSubStops().toArray());
        dest.writeValue(this.mGeofenceLat);
        dest.writeValue(this.mGeofenceLng);
        dest.writeValue(this.mGeofenceEnabled);
        dest.writeValue(this.mGeofenceRadius);
        dest.writeValue(this.mGeofenceMinAltitude);
        dest.writeValue(this.mGeofenceMaxAltitude);
        dest.writeString(this.mAdditionalSectionsLabel);
        dest.writeValue(this.mSlideshowSyncEnabled);
        dest.writeString(this.mKeypadNumber);
        dest.writeValue(this.mBeaconMajor);
        dest.writeValue(this.mBeaconMinor);
        dest.writeString(this.mBeaconUuid);
        dest.writeString(this.mPointType);
        dest.writeString(this.mQuizType);
        dest.writeValue(this.mQuizMaxAttempts);
        dest.writeString(this.mQuizMatchText);
        dest.writeValue(this.mQuizCorrectAnswerCount);

        // Quiz answers are written from the getQuizAnswers cache, for the same reason as the lists
        // above.
        dest.writeArray(getQuizAnswers().toArray());
        dest.writeString(this.mSelectedAnswerIds);
        dest.writeValue(this.mCorrectAudioId);
        dest.writeString(this.mCorrectAudioContentType);
        dest.writeString(this.mCorrectAudioFileName);
        dest.writeInt(this.mCorrectAudioFileSize);
        dest.writeString(this.mCorrectAudioFileHash);
        dest.writeValue(this.mCorrectAudioFileWidth);
        dest.writeValue(this.mCorrectAudioFileHeight);

        dest.writeValue(this.mIncorrectAudioId);
        dest.writeString(this.mIncorrectAudioContentType);
        dest.writeString(this.mIncorrectAudioFileName);
        dest.writeValue(this.mIncorrectAudioFileSize);
        dest.writeString(this.mIncorrectAudioFileHash);
        dest.writeValue(this.mIncorrectAudioFileWidth);
        dest.writeValue(this.mIncorrectAudioFileHeight);

        dest.writeValue(this.mCorrectAnimationId);
        dest.writeString(this.mCorrectAnimationContentType);
        dest.writeString(this.mCorrectAnimationFileName);
        dest.writeValue(this.mCorrectAnimationFileSize);
        dest.writeString(this.mCorrectAnimationFileHash);
        dest.writeValue(this.mCorrectAnimationFileWidth);
        dest.writeValue(this.mCorrectAnimationFileHeight);

        dest.writeValue(this.mIncorrectAnimationId);
        dest.writeString(this.mIncorrectAnimationContentType);
        dest.writeString(this.mIncorrectAnimationFileName);
        dest.writeString(this.mIncorrectAnimationFileSize);
        dest.writeString(this.mIncorrectAnimationFileHash);
        dest.writeValue(this.mIncorrectAnimationFileWidth);
        dest.writeValue(this.mIncorrectAnimationFileHeight);

        dest.writeValue(this.mQuizCorrect);

        dest.writeValue(this.mQuizIconId);
        dest.writeString(this.mQuizIconContentType);
        dest.writeString(this.mQuizIconFileName);
        dest.writeValue(this.mQuizIconFileSize);
        dest.writeString(this.mQuizIconFileHash);
        dest.writeValue(this.mQuizIconFileWidth);
        dest.writeValue(this.mQuizIconFileHeight);
        dest.writeString(this.mBeaconAttributes);
    }

    /**
     * Reads in write order and casts each readValue result to the boxed type that was written.
     * readArrayList fills the mRelated* collections and leaves the caches null, so they rebuild on
     * first access.
     */
    protected MYTTourStop(Parcel in)
    {
        this.mPrimaryKey = in.readInt();
        this.mId = in.readLong();
        this.mVersionGroupID = in.readInt();
        this.mLat = in.readDouble();
        this.mLng = in.readDouble();
        this.mName = in.readString();
        this.mPointDescription = in.readString();
        this.mPosition = in.readInt();
        this.mStopNumber = in.readInt();
        this.mHasAudio = in.readByte() != 0;
        this.mAttachmentCount = in.readInt();
        // -1 decodes to null; any other value becomes a Date at those milliseconds.
        long tmpMCreatedAt = in.readLong();
        this.mCreatedAt = tmpMCreatedAt == -1 ? null : new Date(tmpMCreatedAt);
        long tmpMUpdatedAt = in.readLong();
        this.mUpdatedAt = tmpMUpdatedAt == -1 ? null : new Date(tmpMUpdatedAt);
        this.mCustomMarkerName = in.readString();
        this.mTourId = in.readInt();
        this.mTourVersionGroupID = in.readInt();
        this.mParentStopId = in.readInt();
        this.mSubtitle = in.readString();
        this.mAudioTranscript = in.readString();
        this.mDirections = in.readString();
        this.mRelatedStopAttachments = in.readArrayList(MYTTourStopAttachment.class.getClassLoader());
        this.mRelatedSubStops = in.readArrayList(MYTTourStop.class.getClassLoader());

        this.mGeofenceLat = (Double) in.readValue(Double.class.getClassLoader());
        this.mGeofenceLng = (Double) in.readValue(Double.class.getClassLoader());
        this.mGeofenceEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mGeofenceRadius = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mGeofenceMinAltitude = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mGeofenceMaxAltitude = (Integer) in.readValue(Integer.class.getClassLoader());

        this.mAdditionalSectionsLabel = in.readString();
        this.mSlideshowSyncEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mKeypadNumber = in.readString();

        this.mBeaconMajor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mBeaconMinor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mBeaconUuid = in.readString();
        this.mPointType = in.readString();
        this.mQuizType = in.readString();
        this.mQuizMaxAttempts = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mQuizMatchText = in.readString();
        this.mQuizCorrectAnswerCount = (Integer) in.readValue(Integer.class.getClassLoader());

        this.mRelatedQuizAnswers = in.readArrayList(MYTTourStopQuizAnswer.class.getClassLoader());
        this.mSelectedAnswerIds = in.readString();
        this.mCorrectAudioId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAudioContentType = in.readString();
        this.mCorrectAudioFileName = in.readString();
        this.mCorrectAudioFileSize = in.readInt();
        this.mCorrectAudioFileHash = in.readString();
        this.mCorrectAudioFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAudioFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());

        this.mIncorrectAudioId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAudioContentType = in.readString();
        this.mIncorrectAudioFileName = in.readString();
        this.mIncorrectAudioFileSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAudioFileHash = in.readString();
        this.mIncorrectAudioFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAudioFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());

        this.mCorrectAnimationId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAnimationContentType = in.readString();
        this.mCorrectAnimationFileName = in.readString();
        this.mCorrectAnimationFileSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAnimationFileHash = in.readString();
        this.mCorrectAnimationFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mCorrectAnimationFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());

        this.mIncorrectAnimationId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAnimationContentType = in.readString();
        this.mIncorrectAnimationFileName = in.readString();
        this.mIncorrectAnimationFileSize = in.readString();
        this.mIncorrectAnimationFileHash = in.readString();
        this.mIncorrectAnimationFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIncorrectAnimationFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());

        this.mQuizCorrect = (Boolean) in.readValue(Boolean.class.getClassLoader());

        this.mQuizIconId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mQuizIconContentType = in.readString();
        this.mQuizIconFileName = in.readString();
        this.mQuizIconFileSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mQuizIconFileHash = in.readString();
        this.mQuizIconFileWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mQuizIconFileHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mBeaconAttributes = in.readString();
    }

    /**
     * Parcelable requires a static CREATOR; it delegates to the Parcel constructor and allocates
     * typed arrays.
     */
    public static final Parcelable.Creator<MYTTourStop> CREATOR = new Parcelable.Creator<MYTTourStop>()
    {
        @Override
        public MYTTourStop createFromParcel(Parcel source) {return new MYTTourStop(source);}

        @Override
        public MYTTourStop[] newArray(int size) {return new MYTTourStop[size];}
    };

    /**
     * Never null, because getTypeForKey falls back to INFO_PAGE.
     */
    @NonNull
    public PointType getPointType()
    {
        return PointType.getTypeForKey( mPointType );
    }

    @Nullable
    public String getUriForCorrectAudioFile()
    {
        // JSAFileUtil.buildPath joins the tour folder, UPLOADED_FILES_DIR, the upload id and the
        // file name. The result is null when the id or name is missing, or when
        // getTourStorageFolder throws, in which case the error is logged.
        String uri = null;
        if ( mCorrectAudioId != null && mCorrectAudioFileName != null )
        {
            try
            {
                File tourDir = MYTFileUtil.getTourStorageFolder( mTourVersionGroupID );
                uri = JSAFileUtil.buildPath( tourDir.getPath(), UPLOADED_FILES_DIR, mCorrectAudioId.toString(), mCorrectAudioFileName );
            }
            catch ( IOException ex )
            {
                Log.e( TAG, "getUriForAudioFilePath: ", ex );
            }

        }
        return uri;
    }

    @Nullable
    public String getUriForIncorrectAudioFile()
    {
        // Same construction as the correct-audio path, using the incorrect-audio id and file name.
        String uri = null;
        if ( mIncorrectAudioId != null && mIncorrectAudioFileName != null )
        {
            try
            {
                File tourDir = MYTFileUtil.getTourStorageFolder( mTourVersionGroupID );
                uri = JSAFileUtil.buildPath( tourDir.getPath(), UPLOADED_FILES_DIR, mIncorrectAudioId.toString(), mIncorrectAudioFileName );
            }
            catch ( IOException ex )
            {
                Log.e( TAG, "getUriForAudioFilePath: ", ex );
            }

        }
        return uri;
    }

    public @Nullable String getCorrectAnimationFile()
    {
        // Same construction again, for the correct-animation upload.
        String uri = null;
        if ( mCorrectAnimationId != null && mCorrectAnimationFileName != null )
        {
            try
            {
                File tourDir = MYTFileUtil.getTourStorageFolder( mTourVersionGroupID );
                uri = JSAFileUtil.buildPath( tourDir.getPath(), UPLOADED_FILES_DIR, mCorrectAnimationId.toString(), mCorrectAnimationFileName );
            }
            catch ( IOException ex )
            {
                Log.e( TAG, "getUriForAudioFilePath: ", ex );
            }

        }
        return uri;

    }

    public @Nullable String getInCorrectAnimationFile()
    {
        // Same construction again, for the incorrect-animation upload.
        String uri = null;
        if ( mIncorrectAnimationId != null && mIncorrectAnimationFileName != null )
        {
            try
            {
                File tourDir = MYTFileUtil.getTourStorageFolder( mTourVersionGroupID );
                uri = JSAFileUtil.buildPath( tourDir.getPath(), UPLOADED_FILES_DIR, mIncorrectAnimationId.toString(), mIncorrectAnimationFileName );
            }
            catch ( IOException ex )
            {
                Log.e( TAG, "getUriForAudioFilePath: ", ex );
            }

        }
        return uri;

    }

    // Prefers the "_display" image of the quiz icon, falling back to the "_thumb" image
    public @Nullable String getQuizIconFilePath()
    {
        String quizIconUri = null;
        // Only QUIZ_QUESTION and QUIZ_SCORE stops that have both an icon id and a file name get a
        // path; every other stop returns null.
        if ((getPointType() == PointType.QUIZ_QUESTION || getPointType() == PointType.QUIZ_SCORE) &&
             mQuizIconId != null && mQuizIconFileName != null)
        {
            try
            {
                File tourDir = MYTFileUtil.getTourStorageFolder( mTourVersionGroupID );
                // The lookahead splits at the last dot only, so "star.v2.png" gives "star.v2"; a
                // name without a dot is kept whole.
                String nameWithoutExtension = mQuizIconFileName.split("\\.(?=[^\\.]+$)")[0];
                String displayFileName = nameWithoutExtension + "_display.jpg";
                String displayFilePath = JSAFileUtil.buildPath( tourDir.getPath(), UPLOADED_FILES_DIR,
                                                                mQuizIconId.toString(),
                                                                displayFileName);
                File displayFile = new File( displayFilePath );
                // The display file wins when it exists; its file URI is passed through Uri.decode,
                // so percent-escapes such as "%20" turn back into characters.
                if (displayFile.exists())
                {
                    quizIconUri = Uri.fromFile(new File(displayFilePath)).toString();
                    quizIconUri = Uri.decode(quizIconUri);
                }
                else
                {
                    // Falls back to the thumbnail, whose URI is returned as Uri.fromFile encoded
                    // it; if neither file exists, the result stays null.
                    String thumbFileName = nameWithoutExtension + "_thumb.jpg";
                    String thumbFilePath = JSAFileUtil.buildPath( tourDir.getPath(), UPLOADED_FILES_DIR,
                                                                  mQuizIconId.toString(),
                                                                  thumbFileName );
                    File thumbFile = new File ( thumbFilePath );
                    if (thumbFile.exists())
                    {
                        quizIconUri = Uri.fromFile(thumbFile).toString();
                    }
                }
            }
            catch ( IOException ex )
            {
                Log.e( TAG, "getQuizIconFilePath: ", ex );
            }
        }
        return quizIconUri;
    }
}
