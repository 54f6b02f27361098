/*
 * Declares how a quiz stop's submitted answers are kept and read back by stop id, either as
 * selected answer ids or as typed text.
 */
package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Where MYTQuizMaster keeps the answers a user submits to a quiz stop.
 */
public interface MYTAnswerStore
{
    @NonNull
    List<Long> getAnswersForTourStop(long tourStopId);

    void saveAnswer(Long answerId);

    void saveAnswer(String textAnswer);

    @Nullable
    String getTextAnswerForTourStop(long tourStopId);
}
