/*
 * Reads, replaces and deletes downloaded tours, and reads and stores app geofences, through
 * ORMLite DAOs fetched by getDao. insertOrReplaceTour and deleteTour both call deleteTourRows
 * inside a transaction, so a failure part way leaves the old rows in place. The nested AsyncTasks
 * and IntentServices run this work off the main thread. They log each failure, report it through
 * MYTRaygunUtil and return false or null instead of throwing. DeleteToursIntentService ends each
 * batch with the EVENT_DELETED_TOUR local broadcast.
 */
package com.alsanix.android.eo.database;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Database work on tours and app geofences, run off the main thread by the tasks and services
 * below. All of it goes through MYTApplication.getDbHelper().
 */
public class MYTDatabaseUtil
{
    private static final String TAG = "MYTDatabaseUtil";

    /**
     * Action of the local broadcast that DeleteToursIntentService sends once a batch has been
     * tried, whether or not each deletion succeeded.
     */
    public static final String EVENT_DELETED_TOUR = "event_deleted_tour";

    @SuppressWarnings("unchecked")
    private static <T, ID> Dao<T, ID> getDao(Class<T> clazz) throws SQLException
    {
        Dao<T, ?> dao = MYTApplication.getDbHelper().getTable(clazz);
        if (dao == null)
        {
            throw new SQLException("No table for " + clazz);
        }
        return (Dao<T, ID>) dao;
    }

    /**
     * The stored tour with its stops, or null when the tour isn't downloaded.
     */
    public static @Nullable MYTTour getTour(int tourVersionGroupId) throws SQLException
    {
        Dao<MYTTour, Integer> tourDao = getDao(MYTTour.class);
        // ORMLite's queryForId gives null when no row has this key, which is the not-downloaded
        // case.
        MYTTour tour = tourDao.queryForId(tourVersionGroupId);
        if (tour != null)
        {
            // Only tours found here get the flag, so every tour this method returns reads as
            // downloaded.
            tour.setDownloaded(true);
        }
        return tour;
    }

    /**
     * Stores a tour parsed from its XML, replacing the stored rows of its version group. Stops
     * get the tour and its version group id, sub-stops their parent (by parent-point-id),
     * attachments their stop (by point-id) and answers their stop. All or nothing.
     */
    public static void insertOrReplaceTour(@NonNull final MYTTour tour) throws SQLException
    {
        // Taken before the tour row is created, as creating it may replace the stop collection.
        final List<MYTTourStop> allStops = tour.getAllTourStops();
        final List<MYTTourStopAttachment> attachments = tour.getAttachments();
        // Kept as a final local so the Callable can use it; the deletes and the stop and answer
        // rows all key on it.
        final int tourVersionGroupId = tour.mVersionGroupID;

        // The delete and every create run as one transaction. If any create throws, the old rows
        // of this version group come back and the exception leaves this method.
        TransactionManager.callInTransaction(MYTApplication.getDbHelper().getConnectionSource(), new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // The old rows of the version group are removed first, so a re-stored tour
                // replaces them instead of being added beside them.
                deleteTourRows(tourVersionGroupId);

                Dao<MYTTour, Integer> tourDao = getDao(MYTTour.class);
                Dao<MYTTourStop, Integer> stopDao = getDao(MYTTourStop.class);
                Dao<MYTTourStopQuizAnswer, Integer> answerDao = getDao(MYTTourStopQuizAnswer.class);
                Dao<MYTTourStopAttachment, Integer> attachmentDao = getDao(MYTTourStopAttachment.class);

                // The tour row is created before any stop, so each stop's tour reference points at
                // a stored row.
                tourDao.create(tour);

                // Top-level stops first, so each sub-stop's parent has its key when it is created.
                Map<Long, MYTTourStop> stopsById = new HashMap<>();
                List<MYTTourStop> orderedStops = new ArrayList<>();
                for (MYTTourStop stop : allStops)
                {
                    if (!stop.isSubStop())
                    {
                        orderedStops.add(stop);
                    }
                }
                for (MYTTourStop stop : allStops)
                {
                    if (stop.isSubStop())
                    {
                        orderedStops.add(stop);
                    }
                }

                // Worked case: allStops [S (sub-stop of id 7), P (id 7)] becomes [P, S]. P is
                // created and mapped under 7, then S finds it. A sub-stop whose parent id matches
                // no stop, or whose parent is a later sub-stop, gets a null parent.
                for (MYTTourStop stop : orderedStops)
                {
                    stop.setTour(tour);
                    stop.setTourVersionGroupId(tourVersionGroupId);
                    if (stop.isSubStop())
                    {
                        stop.setParentStop(stopsById.get((long) stop.getParentStopId()));
                    }
                    stopDao.create(stop);
                    // Mapped only after create, so later lookups find a stored stop. If two stops
                    // share an id, the later one wins the entry.
                    stopsById.put(stop.getId(), stop);

                    // Answers are created after their stop so their foreign reference is stored.
                    // They also carry the version group id, which deleteTourRows deletes them by.
                    for (MYTTourStopQuizAnswer answer : stop.getQuizAnswers())
                    {
                        answer.setTourStop(stop);
                        answer.setTourVersionGroupId(tourVersionGroupId);
                        answerDao.create(answer);
                    }
                }

                // An attachment of a stop the tour doesn't hold is dropped.
                for (MYTTourStopAttachment attachment : attachments)
                {
                    // Matched on point id against the stops mapped above, so this loop must follow
                    // the stop loop.
                    MYTTourStop stop = stopsById.get(attachment.getPointId());
                    if (stop != null)
                    {
                        attachment.setTourStop(stop);
                        attachmentDao.create(attachment);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Removes the tour row and its stops, attachments and quiz answers.
     */
    private static void deleteTourRows(int tourVersionGroupId) throws SQLException
    {
        // Runs four separate deletes with no transaction of its own. Both callers wrap it in one,
        // so a failure undoes the earlier deletes.
        Dao<MYTTourStop, Integer> stopDao = getDao(MYTTourStop.class);

        // Answers hold the version group id themselves, so they are deleted by it directly.
        DeleteBuilder<MYTTourStopQuizAnswer, Integer> answerDelete = MYTDatabaseUtil.<MYTTourStopQuizAnswer, Integer>getDao(MYTTourStopQuizAnswer.class).deleteBuilder();
        // SelectArg binds the id as a statement parameter instead of writing it into the SQL text.
        answerDelete.where().eq(MYTTourStopQuizAnswer.TOUR_VERSION_GROUP_ID_COLUMN, new SelectArg(tourVersionGroupId));
        answerDelete.delete();

        // Attachments are found through a subquery of this group's stop keys, so they must go
        // before the stops. Once the stops are deleted, the subquery matches nothing and the
        // attachments would stay.
        QueryBuilder<MYTTourStop, Integer> stopKeys = stopDao.queryBuilder();
        stopKeys.selectColumns(MYTTourStop.PRIMARY_KEY_COLUMN).where().eq(MYTTourStop.TOUR_VERSION_GROUP_ID_COLUMN, new SelectArg(tourVersionGroupId));
        DeleteBuilder<MYTTourStopAttachment, Integer> attachmentDelete = MYTDatabaseUtil.<MYTTourStopAttachment, Integer>getDao(MYTTourStopAttachment.class).deleteBuilder();
        attachmentDelete.where().in(MYTTourStopAttachment.TOUR_STOP_COLUMN, stopKeys);
        attachmentDelete.delete();

        DeleteBuilder<MYTTourStop, Integer> stopDelete = stopDao.deleteBuilder();
        stopDelete.where().eq(MYTTourStop.TOUR_VERSION_GROUP_ID_COLUMN, new SelectArg(tourVersionGroupId));
        stopDelete.delete();

        // The tour row goes last, after every row that points at it.
        DeleteBuilder<MYTTour, Integer> tourDelete = MYTDatabaseUtil.<MYTTour, Integer>getDao(MYTTour.class).deleteBuilder();
        tourDelete.where().eq(MYTTour.VERSION_GROUP_ID_COLUMN, new SelectArg(tourVersionGroupId));
        tourDelete.delete();
    }

    /**
     * Deletes the tour's files and, unless an update follows, its rows; the model's catalogue
     * entry then reads as not downloaded. Returns false, after reporting, on any failure.
     */
    private static boolean deleteTour(@NonNull final MYTTour tour, boolean wasForUpdate)
    {
        boolean deleted;
        try
        {
            // Files are deleted first and outside the transaction, so they stay deleted even if
            // the row delete fails. A false result here still lets the rows be deleted, but the
            // method then returns false.
            deleted = MYTFileUtil.deleteRecursively(MYTFileUtil.getTourStorageFolder(tour.mVersionGroupID));
            // For an update only the files go; the rows and the catalogue entry are left
            // untouched.
            if (!wasForUpdate)
            {
                TransactionManager.callInTransaction(MYTApplication.getDbHelper().getConnectionSource(), new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        deleteTourRows(tour.mVersionGroupID);
                        return null;
                    }
                });

                // Reached only after the transaction commits. A failed delete jumps to the catch
                // and leaves the catalogue entry as it was.
                MYTTour catalogueTour = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);
                if (catalogueTour != null)
                {
                    catalogueTour.setDownloaded(false);
                    catalogueTour.setUpdateAvailable(false);
                    catalogueTour.setDeleting(false);
                }
            }
        }
        catch (Exception exception)
        {
            // Any failure, from the file helper or the transaction, ends here and turns the result
            // into false.
            Log.e(TAG, "Unable to delete tour " + tour.mVersionGroupID, exception);
            MYTRaygunUtil.sendException(exception);
            deleted = false;
        }
        return deleted;
    }

    /**
     * Writes the tour's geofence and auto-play settings; a null value leaves that setting as it
     * is. The result is true when the stored tour was updated (or nothing was to change).
     */
    public static class UpdateTourGeofencesDBAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Not used by the database work; callers read it back through getContext.
         */
        private final Context mContext;
        /**
         * Decimal text of the version group id; it is parsed in doInBackground.
         */
        private final String mTourVersionGroupId;
        private final Boolean mGeofencesEnabled;
        private final Boolean mPlayStopAudio;

        public UpdateTourGeofencesDBAsyncTask(Context context, String tourVersionGroupId, @Nullable Boolean geofencesEnabled, @Nullable Boolean playStopAudio)
        {
            mContext = context;
            mTourVersionGroupId = tourVersionGroupId;
            mGeofencesEnabled = geofencesEnabled;
            mPlayStopAudio = playStopAudio;
        }

        public Context getContext() { return mContext; }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // With nothing to change, no statement is built and the result counts as success.
            if (mGeofencesEnabled == null && mPlayStopAudio == null)
            {
                return true;
            }
            try
            {
                UpdateBuilder<MYTTour, Integer> update = MYTDatabaseUtil.<MYTTour, Integer>getDao(MYTTour.class).updateBuilder();
                if (mGeofencesEnabled != null)
                {
                    update.updateColumnValue(MYTTour.GEOFENCES_ENABLED_COLUMN, new SelectArg(mGeofencesEnabled));
                }
                if (mPlayStopAudio != null)
                {
                    update.updateColumnValue(MYTTour.AUTO_PLAY_STOP_AUDIO_COLUMN, new SelectArg(mPlayStopAudio));
                }
                // Integer.valueOf throws NumberFormatException for text such as "abc" or for null,
                // and the catch below turns that into false.
                update.where().eq(MYTTour.VERSION_GROUP_ID_COLUMN, new SelectArg(Integer.valueOf(mTourVersionGroupId)));
                // update() returns the number of rows changed, so a tour that isn't stored gives 0
                // and false.
                return update.update() > 0;
            }
            catch (Exception exception)
            {
                Log.e(TAG, "Unable to update tour " + mTourVersionGroupId, exception);
                MYTRaygunUtil.sendException(exception);
                return false;
            }
        }
    }

    /**
     * Deletes the tour's files; when the deletion is not for an update, its stored rows too.
     */
    public static class DeleteTourFileAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        private final Context mContext;
        private final MYTTour mTour;
        private final boolean mWasForUpdate;

        public DeleteTourFileAsyncTask(Context context, MYTTour tour, boolean wasForUpdate)
        {
            mContext = context;
            mTour = tour;
            mWasForUpdate = wasForUpdate;
        }

        public Context getContext() { return mContext; }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs on the task's worker thread. false means the files, the rows or the catalogue
            // update failed, and that failure was already logged and reported.
            return deleteTour(mTour, mWasForUpdate);
        }
    }

    /**
     * Deletes each tour's files and rows, then sends the "event_deleted_tour" local broadcast.
     */
    public static class DeleteToursIntentService extends IntentService
    {
        private static final String EXTRA_TOURS = "extra_tours";

        public DeleteToursIntentService()
        {
            super("DeleteToursIntentService");
        }

        /**
         * The tours travel as parcels, so the service works on copies. deleteTour therefore looks
         * the catalogue entries up again by version group id.
         */
        public static void startService(Context context, ArrayList<MYTTour> tours)
        {
            Intent intent = new Intent(context, DeleteToursIntentService.class);
            intent.putParcelableArrayListExtra(EXTRA_TOURS, tours);
            context.startService(intent);
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent)
        {
            // A null intent or a missing extra ends the work without sending the broadcast.
            ArrayList<MYTTour> tours = intent != null ? intent.<MYTTour>getParcelableArrayListExtra(EXTRA_TOURS) : null;
            if (tours == null)
            {
                return;
            }
            // A tour that fails is logged and reported inside deleteTour and the loop moves on; no
            // results are collected.
            for (MYTTour tour : tours)
            {
                deleteTour(tour, false);
            }
            // LocalBroadcastManager delivers the event only to receivers inside this app's
            // process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EVENT_DELETED_TOUR));
        }
    }

    /**
     * Loads an app geofence by its id; null when it isn't stored.
     */
    public static class GetGeofenceAsyncTask extends AsyncTask<Void, Void, MYTDbGeoFence>
    {
        private final Integer mGeofenceId;

        public GetGeofenceAsyncTask(Integer geofenceId)
        {
            mGeofenceId = geofenceId;
        }

        /**
         * Unlike the other tasks, it holds no context and returns the application's.
         */
        public Context getContext() { return MYTApplication.getContext(); }

        @Override
        protected MYTDbGeoFence doInBackground(Void... params)
        {
            try
            {
                // queryForId gives null for an unknown id. A failed query also gives null, so a
                // null result doesn't say which case happened.
                return MYTDatabaseUtil.<MYTDbGeoFence, Integer>getDao(MYTDbGeoFence.class).queryForId(mGeofenceId);
            }
            catch (SQLException exception)
            {
                Log.e(TAG, "Unable to read geofence " + mGeofenceId, exception);
                MYTRaygunUtil.sendException(exception);
                return null;
            }
        }
    }

    /**
     * Stores an app geofence row, for example once it has been triggered.
     */
    public static class InsertOrUpdateGeofenceIntentService extends IntentService
    {
        private static final String EXTRA_GEOFENCE = "extra_geofence";

        public InsertOrUpdateGeofenceIntentService()
        {
            super("InsertOrUpdateGeofenceIntentService");
        }

        public static void startService(MYTDbGeoFence geofence)
        {
            Context context = MYTApplication.getContext();
            Intent intent = new Intent(context, InsertOrUpdateGeofenceIntentService.class);
            // The cast selects putExtra's Parcelable overload, which getParcelableExtra in
            // onHandleIntent reads back.
            intent.putExtra(EXTRA_GEOFENCE, (Parcelable) geofence);
            context.startService(intent);
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent)
        {
            // A null intent or a missing extra stores nothing.
            MYTDbGeoFence geofence = intent != null ? (MYTDbGeoFence) intent.getParcelableExtra(EXTRA_GEOFENCE) : null;
            if (geofence == null)
            {
                return;
            }
            try
            {
                // createOrUpdate inserts when no row has this id and otherwise overwrites that
                // row, so storing one geofence twice leaves one row.
                MYTDatabaseUtil.<MYTDbGeoFence, Integer>getDao(MYTDbGeoFence.class).createOrUpdate(geofence);
            }
            catch (SQLException exception)
            {
                Log.e(TAG, "Unable to store geofence " + geofence.getUniqueId(), exception);
                MYTRaygunUtil.sendException(exception);
            }
        }
    }
}
