/*
 * Holds one quiz answer in three forms: as Simple XML reads it from the tour XML, as ORMLite
 * stores it in TOURSTOP_QUIZ_ANSWER_TABLE, and as it travels in a Parcel. Image, audio and
 * animation each come as an optional nested element holding an upload id and a file name. The path
 * getters join those with the tour storage folder for the stored group id. A path is returned only
 * when both parts are present and the folder resolves; otherwise the getter gives null. The owning
 * stop is kept only in memory and as a foreign key.
 */
package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.util.MYTFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import nz.co.jsalibrary.android.util.JSAFileUtil;

/**
 * One answer of a quiz stop. Its optional image, "try again" audio and animation files live under
 * uploaded_files/<upload id>/<file name> in the tour folder.
 *
 * Table name in database: TOURSTOP_QUIZ_ANSWER_TABLE
 */
@org.simpleframework.xml.Root(name = "quiz-answer", strict = false)
@DatabaseTable(tableName = "TOURSTOP_QUIZ_ANSWER_TABLE")
public class MYTTourStopQuizAnswer implements Serializable, Parcelable
{
    /**
     * Changing this value makes answers serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -2254781163490170375L;
    private static final String TAG = "MYTTourStopQuizAnswer";

    public static final String PRIMARY_KEY_COLUMN = "primary_key";
    public static final String ID_COLUMN = "id";
    public static final String TOUR_STOP_COLUMN = "tour_stop";
    public static final String TOUR_VERSION_GROUP_ID_COLUMN = "tour_version_group_id";
    public static final String TEXT_COLUMN = "text";
    public static final String CORRECT_COLUMN = "correct";
    public static final String IMAGE_ID_COLUMN = "image_id";
    public static final String IMAGE_FILE_NAME_COLUMN = "image_file_name";
    public static final String AUDIO_ID_COLUMN = "audio_id";
    public static final String AUDIO_FILE_NAME_COLUMN = "audio_file_name";
    public static final String ANIMATION_ID_COLUMN = "animation_id";
    public static final String ANIMATION_FILE_NAME_COLUMN = "animation_file_name";

    private static final String UPLOADED_FILES_DIR = "uploaded_files";

    /**
     * Row key assigned by ORMLite on insert, distinct from the server id mId.
     */
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    private int mPrimaryKey;

    /**
     * The server id; the stop's answer collection is ordered by it.
     */
    @DatabaseField(columnName = ID_COLUMN)
    @org.simpleframework.xml.Element(name = "id", required = true)
    private long mId;

    /**
     * transient keeps the stop out of Java serialization, and it is not parcelled either. ORMLite
     * stores its foreign key.
     */
    @DatabaseField(foreign = true, columnName = TOUR_STOP_COLUMN)
    private transient MYTTourStop mTourStop;

    /**
     * No XML element feeds this; it is set when the tour is stored. File paths are built under the
     * storage folder for this id.
     */
    @DatabaseField(columnName = TOUR_VERSION_GROUP_ID_COLUMN)
    private int mTourVersionGroupID;

    @DatabaseField(columnName = TEXT_COLUMN)
    @org.simpleframework.xml.Element(name = "text", required = false)
    private String mText;

    /**
     * This is a primitive, so an answer whose XML omits correct counts as false.
     */
    @DatabaseField(columnName = CORRECT_COLUMN)
    @org.simpleframework.xml.Element(name = "correct", required = false)
    private boolean mCorrect;

    /**
     * The three file groups reuse the element names id and upload-file-name, and the Path
     * annotation selects the enclosing image, audio or animation element. So
     * <image><id>5</id><upload-file-name>a.png</upload-file-name></image> fills only these two
     * fields.
     */
    @DatabaseField(columnName = IMAGE_ID_COLUMN)
    @org.simpleframework.xml.Element(name = "id", required = false)
    @org.simpleframework.xml.Path("image")
    private Integer mImageId;

    @DatabaseField(columnName = IMAGE_FILE_NAME_COLUMN)
    @org.simpleframework.xml.Element(name = "upload-file-name", required = false)
    @org.simpleframework.xml.Path("image")
    private String mImageFileName;

    @DatabaseField(columnName = AUDIO_ID_COLUMN)
    @org.simpleframework.xml.Element(name = "id", required = false)
    @org.simpleframework.xml.Path("audio")
    private Integer mAudioId;

    @DatabaseField(columnName = AUDIO_FILE_NAME_COLUMN)
    @org.simpleframework.xml.Element(name = "upload-file-name", required = false)
    @org.simpleframework.xml.Path("audio")
    private String mAudioFileName;

    @DatabaseField(columnName = ANIMATION_ID_COLUMN)
    @org.simpleframework.xml.Element(name = "id", required = false)
    @org.simpleframework.xml.Path("animation")
    private Integer mAnimationId;

    @DatabaseField(columnName = ANIMATION_FILE_NAME_COLUMN)
    @org.simpleframework.xml.Element(name = "upload-file-name", required = false)
    @org.simpleframework.xml.Path("animation")
    private String mAnimationFileName;

    /**
     * ORMLite and Simple XML create instances reflectively through this no-argument constructor.
     */
    public MYTTourStopQuizAnswer() { }

    public long getId() { return mId; }

    public boolean isCorrect() { return mCorrect; }

    public @Nullable String getText() { return mText; }

    public void setTourStop(MYTTourStop tourStop) { mTourStop = tourStop; }

    /**
     * Must be called before any path getter, since the paths are built from this value; if it is
     * never set, it stays 0.
     */
    public void setTourVersionGroupId(int tourVersionGroupId) { mTourVersionGroupID = tourVersionGroupId; }

    /**
     * The answer's image, for image quizzes; null when it has none.
     */
    public @Nullable String getImageFilePath() { return getUploadedFilePath(mImageId, mImageFileName); }

    /**
     * The audio played after this answer was chosen wrongly with attempts left; null when none.
     */
    public @Nullable String getUriForAudioFilePath() { return getUploadedFilePath(mAudioId, mAudioFileName); }

    public @Nullable String getAnimationFilePath() { return getUploadedFilePath(mAnimationId, mAnimationFileName); }

    /**
     * Shared by the three path getters. For upload id 5 and file name a.png, the pieces joined are
     * the tour storage folder, uploaded_files, 5 and a.png.
     */
    private @Nullable String getUploadedFilePath(@Nullable Integer uploadId, @Nullable String fileName)
    {
        String path = null;
        // Both parts are required. An element with an id but no file name, or the reverse, yields
        // null just like a missing element.
        if (uploadId != null && fileName != null)
        {
            try
            {
                File tourDir = MYTFileUtil.getTourStorageFolder(mTourVersionGroupID);
                path = JSAFileUtil.buildPath(tourDir.getPath(), UPLOADED_FILES_DIR, uploadId.toString(), fileName);
            }
            catch (IOException ex)
            {
                // A failure to resolve the folder or build the path is only logged, so the caller
                // sees null exactly as for an answer without that file.
                Log.e(TAG, "getUploadedFilePath: ", ex);
            }
        }
        return path;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The stop is not written; an answer read from a parcel has no stop.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the Parcel constructor. The group id is included so that file paths
        // still resolve after unparcelling.
        dest.writeInt(this.mPrimaryKey);
        dest.writeLong(this.mId);
        dest.writeInt(this.mTourVersionGroupID);
        dest.writeString(this.mText);
        // The flag travels as one byte, 1 for true and 0 for false, and is read back with any
        // nonzero value meaning true.
        dest.writeByte(this.mCorrect ? (byte) 1 : (byte) 0);
        dest.writeValue(this.mImageId);
        dest.writeString(this.mImageFileName);
        dest.writeValue(this.mAudioId);
        dest.writeString(this.mAudioFileName);
        dest.writeValue(this.mAnimationId);
        dest.writeString(this.mAnimationFileName);
    }

    protected MYTTourStopQuizAnswer(Parcel in)
    {
        this.mPrimaryKey = in.readInt();
        this.mId = in.readLong();
        this.mTourVersionGroupID = in.readInt();
        this.mText = in.readString();
        this.mCorrect = in.readByte() != 0;
        // readValue restores the nulls that writeValue recorded, so a missing upload id stays null
        // and the path getter keeps returning null.
        this.mImageId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mImageFileName = in.readString();
        this.mAudioId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mAudioFileName = in.readString();
        this.mAnimationId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mAnimationFileName = in.readString();
    }

    /**
     * Android finds this field by the name CREATOR when unparcelling, so it must stay public
     * static.
     */
    public static final Parcelable.Creator<MYTTourStopQuizAnswer> CREATOR = new Parcelable.Creator<MYTTourStopQuizAnswer>()
    {
        @Override
        public MYTTourStopQuizAnswer createFromParcel(Parcel source) {return new MYTTourStopQuizAnswer(source);}

        @Override
        public MYTTourStopQuizAnswer[] newArray(int size) {return new MYTTourStopQuizAnswer[size];}
    };
}
