/*
 * Runs single tour and stop database reads on AsyncTask background threads, and single quiz-column
 * updates in IntentServices, so callers never touch the database on the main thread. Every stop
 * query goes through getStopDao, which turns a missing table into an SQLException so one catch
 * path handles it. Each failure is logged, reported through MYTRaygunUtil and turned into a
 * neutral result: null, false or no change. The reads match version group ids, while the two
 * services match stops by the tour's or the stop's server id, so callers must pass the matching
 * kind of id.
 */
package com.alsanix.android.local;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;

/**
 * Tasks and services that read or write the stored tours and stops off the main thread.
 */
public class MYTLocalJobUtil
{
    private static final String TAG = "MYTLocalJobUtil";

    /**
     * The table comes back with an unknown id type; it is cast to Integer ids so the update
     * builders below can be typed, and the suppression covers that unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static Dao<MYTTourStop, Integer> getStopDao() throws SQLException
    {
        Dao<MYTTourStop, ?> dao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
        // A null table becomes an SQLException, so each caller's catch block reports it instead of
        // the query failing later with a NullPointerException.
        if (dao == null)
        {
            throw new SQLException("No table for " + MYTTourStop.class);
        }
        return (Dao<MYTTourStop, Integer>) dao;
    }

    /**
     * Loads the stored tour with its stops by version group id; null when it isn't stored.
     */
    public static class GetTourFromDBAsyncTask extends AsyncTask<Void, Void, MYTTour>
    {
        /**
         * Not used by the query; it is only exposed through getContext for the code that handles
         * the result.
         */
        private final Context mContext;
        private final int mTourVersionGroupId;

        public GetTourFromDBAsyncTask(Context context, int tourVersionGroupId)
        {
            mContext = context;
            mTourVersionGroupId = tourVersionGroupId;
        }

        public Context getContext() { return mContext; }

        @Override
        protected MYTTour doInBackground(Void... params)
        {
            try
            {
                // Whatever MYTDatabaseUtil.getTour returns is passed straight to onPostExecute on
                // the main thread.
                return MYTDatabaseUtil.getTour(mTourVersionGroupId);
            }
            catch (SQLException exception)
            {
                // A read failure is logged and reported, and the caller sees null, the same as a
                // tour that is not stored.
                Log.e(TAG, "Unable to read tour " + mTourVersionGroupId, exception);
                MYTRaygunUtil.sendException(exception);
                return null;
            }
        }
    }

    /**
     * True when any stored stop of the tour is a quiz stop.
     */
    public static class GetTourHasQuizzesAsyncTask extends AsyncTask<Bundle, Void, Boolean>
    {
        private final long mTourVersionGroupId;

        public GetTourHasQuizzesAsyncTask(long tourVersionGroupId)
        {
            mTourVersionGroupId = tourVersionGroupId;
        }

        @Override
        protected Boolean doInBackground(Bundle... params)
        {
            try
            {
                // Counts the matching rows rather than loading them. A stop counts as a quiz stop
                // when its quiz type column is not null, so a tour with 12 stops, 2 of them with a
                // quiz type, gives a count of 2 and true. SelectArg binds the id as a query
                // argument instead of writing it into the SQL text.
                return getStopDao().queryBuilder().where()
                        .eq(MYTTourStop.TOUR_VERSION_GROUP_ID_COLUMN, new SelectArg(mTourVersionGroupId))
                        .and().isNotNull(MYTTourStop.QUIZ_TYPE_COLUMN)
                        .countOf() > 0;
            }
            catch (SQLException exception)
            {
                Log.e(TAG, "Unable to read the quiz stops of tour " + mTourVersionGroupId, exception);
                MYTRaygunUtil.sendException(exception);
                // A failed read is treated as a tour without quizzes.
                return false;
            }
        }
    }

    /**
     * Loads a stored stop by its version group id (its geofence unique id); null when not found.
     */
    public static class GetTourStopDBAsyncTask extends AsyncTask<Void, Void, MYTTourStop>
    {
        private final Context mContext;
        private final Integer mTourStopId;

        public GetTourStopDBAsyncTask(Context context, Integer tourStopId)
        {
            mContext = context;
            mTourStopId = tourStopId;
        }

        public Context getContext() { return mContext; }

        @Override
        protected MYTTourStop doInBackground(Void... params)
        {
            try
            {
                // Matches the stop's version group id column, not its primary id; queryForFirst
                // gives the first match or null, so any later duplicate is ignored.
                return getStopDao().queryBuilder().where()
                        .eq(MYTTourStop.VERSION_GROUP_ID_COLUMN, new SelectArg(mTourStopId))
                        .queryForFirst();
            }
            catch (SQLException exception)
            {
                Log.e(TAG, "Unable to read stop " + mTourStopId, exception);
                MYTRaygunUtil.sendException(exception);
                return null;
            }
        }
    }

    /**
     * Clears the stored quiz answers and results of every stop of a tour, keyed by the tour's
     * server id (the stops' tour_id).
     */
    public static class ResetTourIntentService extends IntentService
    {
        private static final String EXTRA_TOUR_ID = "extra_tour_id";

        public ResetTourIntentService()
        {
            super("ResetTourIntentService");
        }

        /**
         * IntentService runs this service's queued intents one at a time on its own worker thread,
         * so two resets never overlap.
         */
        public static void startService(Context context, int tourId)
        {
            Intent intent = new Intent(context, ResetTourIntentService.class);
            intent.putExtra(EXTRA_TOUR_ID, tourId);
            context.startService(intent);
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent)
        {
            // The framework can pass a null intent; without a tour id there is nothing to reset.
            if (intent == null)
            {
                return;
            }
            // A missing extra gives 0, which then matches any stops whose tour_id is 0.
            int tourId = intent.getIntExtra(EXTRA_TOUR_ID, 0);
            try
            {
                // A single UPDATE sets both quiz columns to null on every stop of the tour; stops
                // that never had a quiz already hold null there.
                UpdateBuilder<MYTTourStop, Integer> update = getStopDao().updateBuilder();
                update.updateColumnValue(MYTTourStop.QUIZ_CORRECT, null);
                update.updateColumnValue(MYTTourStop.QUIZ_USERS_SELECTED_ANSWERS, null);
                update.where().eq(MYTTourStop.TOUR_ID_COLUMN, new SelectArg(tourId));
                update.update();
            }
            catch (SQLException exception)
            {
                Log.e(TAG, "Unable to reset the quizzes of tour " + tourId, exception);
                MYTRaygunUtil.sendException(exception);
            }
        }
    }

    /**
     * Stores a stop's quiz outcome, keyed by the stop's server id.
     */
    public static class SetTourStopQuizCorrectIntentService extends IntentService
    {
        private static final String EXTRA_TOUR_STOP_ID = "extra_tour_stop_id";
        private static final String EXTRA_IS_CORRECT = "extra_is_correct";

        public SetTourStopQuizCorrectIntentService()
        {
            super("SetTourStopQuizCorrectIntentService");
        }

        /**
         * Takes the stop's server id as a long; the update matches it against the id column.
         */
        public static void startService(Context context, long tourStopId, boolean isCorrect)
        {
            Intent intent = new Intent(context, SetTourStopQuizCorrectIntentService.class);
            intent.putExtra(EXTRA_TOUR_STOP_ID, tourStopId);
            intent.putExtra(EXTRA_IS_CORRECT, isCorrect);
            context.startService(intent);
        }

        @Override
        protected void onHandleIntent(@Nullable Intent intent)
        {
            if (intent == null)
            {
                return;
            }
            // Missing extras give stop id 0 and false, so such an intent records an incorrect
            // answer for any stop whose id is 0.
            long tourStopId = intent.getLongExtra(EXTRA_TOUR_STOP_ID, 0);
            boolean isCorrect = intent.getBooleanExtra(EXTRA_IS_CORRECT, false);
            try
            {
                // Only the quiz_correct column is written; the user's stored selected answers are
                // left as they are.
                UpdateBuilder<MYTTourStop, Integer> update = getStopDao().updateBuilder();
                update.updateColumnValue(MYTTourStop.QUIZ_CORRECT, new SelectArg(isCorrect));
                update.where().eq(MYTTourStop.ID_COLUMN, new SelectArg(tourStopId));
                update.update();
            }
            catch (SQLException exception)
            {
                Log.e(TAG, "Unable to store the quiz result of stop " + tourStopId, exception);
                MYTRaygunUtil.sendException(exception);
            }
        }
    }
}
