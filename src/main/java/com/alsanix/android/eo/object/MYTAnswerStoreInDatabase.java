/*
 * Binds a store to one MYTTourStop and mirrors each saved answer id into that stop's
 * selected-answer list in memory and into its database row. Reads come from the stop object, not
 * from the row. Every call that takes a stop id rejects any id but the bound stop's. Text answers
 * are refused on save and always read back as null.
 */
package com.alsanix.android.eo.object;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;

import java.sql.SQLException;
import java.util.List;

import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Keeps the answers picked for one quiz stop: on the stop itself, so the quiz sees them at once,
 * and in the stop's row of TOURSTOP_TABLE, so they are there when the tour is loaded again.
 *
 * Only answer ids are kept. The stop has no column for a typed answer, and MATCH_TEXT stops are
 * not answered through the quiz screen.
 */
public class MYTAnswerStoreInDatabase implements MYTAnswerStore
{
    @NonNull
    private final MYTTourStop mTourStop;

    public MYTAnswerStoreInDatabase(Context context, @NonNull MYTTourStop tourStop)
    {
        mTourStop = tourStop;
    }

    @NonNull
    @Override
    public List<Long> getAnswersForTourStop(long tourStopId)
    {
        checkTourStopId(tourStopId);
        // Returns the stop's own list rather than querying the row, so it reflects saves even when
        // the database write failed.
        return mTourStop.getSelectedAnswerIds();
    }

    /**
     * Written before this returns, so a quiz result stored after it finds the answers in the row.
     */
    @Override
    public void saveAnswer(Long answerId)
    {
        // Added in memory first: if the update below fails, the stop still holds the answer while
        // the row keeps its previous value.
        mTourStop.addQuizUserAnswer(answerId);

        try
        {
            Dao<MYTTourStop, ?> dao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
            UpdateBuilder<MYTTourStop, ?> updateBuilder = dao.updateBuilder();
            // Writes the whole concatenated list, not just this id, so each save overwrites the
            // column with every answer picked so far.
            updateBuilder.updateColumnValue(MYTTourStop.QUIZ_USERS_SELECTED_ANSWERS, new SelectArg(mTourStop.getSelectedAnswerIdsConcat()));
            updateBuilder.where().eq(MYTTourStop.ID_COLUMN, new SelectArg(mTourStop.getId()));
            updateBuilder.update();
        }
        catch (SQLException e)
        {
            JSALogUtil.e("MYTAnswerStoreInDatabase - could not store the answers of stop " + mTourStop.getId() + ": " + e);
        }
    }

    @Override
    public void saveAnswer(String textAnswer)
    {
        throw new UnsupportedOperationException("Text answers are not stored");
    }

    @Nullable
    @Override
    public String getTextAnswerForTourStop(long tourStopId)
    {
        checkTourStopId(tourStopId);
        return null;
    }

    private void checkTourStopId(long tourStopId)
    {
        if (tourStopId != mTourStop.getId())
        {
            throw new IllegalArgumentException("This store keeps the answers of stop " + mTourStop.getId() + ", not " + tourStopId);
        }
    }
}
