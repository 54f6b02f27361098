/*
 * Reads every value from the wrapped stop on each call. It combines the stop's answers with its
 * selected answer ids to give attempt counts, per-answer selection flags and a three-way quiz
 * state.
 */
package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The quiz view of a quiz stop. It holds no state of its own: every getter reads the wrapped stop,
 * so answers saved on the stop show up at once.
 */
public class MYTTourStopQuiz
{
    public enum QuizState
    {
        IN_PROGRESS,
        CORRECT,
        INCORRECT
    }

    private final MYTTourStop mTourStop;

    public MYTTourStopQuiz(@NonNull MYTTourStop tourStop)
    {
        mTourStop = tourStop;
    }

    public @NonNull MYTTourStop getTourStop() { return mTourStop; }

    public @NonNull List<MYTTourStopQuizAnswer> getQuizAnswers() { return mTourStop.getQuizAnswers(); }

    public @Nullable MYTTourStop.QuizType getQuizType() { return mTourStop.getQuizType(); }

    /**
     * A stop without a limit (0) allows one attempt per answer.
     */
    public int getQuizMaxAttempts()
    {
        // A limit of zero or less falls back to the number of answers. With limit 0 and four
        // answers the result is 4; with limit 2 it is 2.
        int maxAttempts = mTourStop.getQuizMaxAttempts();
        return maxAttempts > 0 ? maxAttempts : getQuizAnswers().size();
    }

    /**
     * Each stored answer used one attempt.
     */
    public int getUsedAttempts() { return mTourStop.getSelectedAnswerIds().size(); }

    public @Nullable String getQuizAnswerMatchText() { return mTourStop.getQuizMatchText(); }

    public @NonNull QuizState getQuizState()
    {
        Boolean correct = mTourStop.quizAnsweredCorrectly();
        // The stop's nullable Boolean maps null to IN_PROGRESS, true to CORRECT and false to
        // INCORRECT.
        return correct == null ? QuizState.IN_PROGRESS : (correct ? QuizState.CORRECT : QuizState.INCORRECT);
    }

    public @NonNull List<MYTAnswerWithState> getAnswersWithState()
    {
        List<Long> selectedIds = mTourStop.getSelectedAnswerIds();
        List<MYTAnswerWithState> answersWithState = new ArrayList<>();
        for (MYTTourStopQuizAnswer answer : getQuizAnswers())
        {
            // Answers keep the stop's order. The long id is boxed to Long, so contains compares
            // values, and each call scans the selected ids once per answer.
            answersWithState.add(new MYTAnswerWithState(answer, selectedIds.contains(answer.getId())));
        }
        return answersWithState;
    }

    public int getCorrectAnswerCount()
    {
        int count = 0;
        for (MYTTourStopQuizAnswer answer : getQuizAnswers())
        {
            if (answer.isCorrect())
            {
                count++;
            }
        }
        return count;
    }
}
