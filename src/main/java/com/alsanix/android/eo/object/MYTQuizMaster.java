/*
 * Judges quiz submissions for one tour stop and tracks how many attempts remain. The constructor
 * gathers the IDs of the correct answers and the remaining attempt count from the quiz; each
 * checkAnswer call then stores the submission in the answer store, counts down one attempt and
 * compares the stored answers with the correct ones. When a submission is correct or the last
 * attempt is used, the outcome is set on the tour stop and passed to an intent service. Results
 * come back as AnswerResult objects, and text quizzes get them without ID lists.
 */
package com.alsanix.android.eo.object;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.MYTLocalJobUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.jsalibrary.android.util.JSAArrayUtil;

/**
 * Used by quizzes to determine if the submitted answer is correct
 *
 * TEXT and IMAGE quizzes use IDs while MATCH_TEXT uses raw text
 */
public class MYTQuizMaster
{
    private final MYTTourStop mTourStop;

    @NonNull
    private final List<Long> mCorrectAnswerIds;

    @NonNull
    private final MYTTourStopQuiz mQuizItem;

    @NonNull
    private final MYTAnswerStore mAnswerStore;

    @Nullable
    private final String mQuizTextAnswer;

    /**
     * Counts down by one per accepted submission; at 0 no further submissions are stored.
     */
    private int mRemainingQuizAttempts;

    private static final int REMAINING_ATTEMPTS_DEFAULT = -1;

    public MYTQuizMaster(@NonNull MYTTourStopQuiz quizItem, @NonNull MYTAnswerStore answerStore)
    {
        mRemainingQuizAttempts = REMAINING_ATTEMPTS_DEFAULT;

        mTourStop = quizItem.getTourStop();
        mQuizItem = quizItem;
        mAnswerStore = answerStore;

        final List<Long> correctAnswers = new ArrayList<>();

        for (MYTTourStopQuizAnswer answer : mQuizItem.getQuizAnswers())
        {
            if (answer.isCorrect())
            {
                correctAnswers.add(answer.getId());
            }
        }

        mCorrectAnswerIds = Collections.unmodifiableList(correctAnswers);
        // Remaining attempts are the quiz maximum less those already used, e.g. a maximum of 3
        // with 1 used leaves 2.
        mRemainingQuizAttempts = quizItem.getQuizMaxAttempts() - quizItem.getUsedAttempts();
        mQuizTextAnswer = quizItem.getQuizAnswerMatchText();

        // Requires at least one correct ID or a non-empty match text, since otherwise no
        // submission could ever be correct.
        if (mCorrectAnswerIds.isEmpty() && (mQuizTextAnswer == null || mQuizTextAnswer.isEmpty()))
        {
            throw new IllegalArgumentException("Quiz has no possible answers");
        }
    }

    public int getRemainingAttempts()
    {
        return this.mRemainingQuizAttempts;
    }

    @NonNull
    public MYTQuizMaster.AnswerResult checkAnswer(@NonNull Long answerId)
    {
        // Passes the application context for starting the result service; the overload below takes
        // a context so tests can supply their own.
        return this.checkAnswer(answerId, MYTApplication.getContext());
    }

    @NonNull
    @VisibleForTesting
    public AnswerResult checkAnswer(@NonNull Long answerId, @NonNull Context context)
    {
        if (mQuizItem.getQuizType() != MYTTourStop.QuizType.IMAGE && mQuizItem.getQuizType() != MYTTourStop.QuizType.TEXT)
        {
            throw new IllegalArgumentException("Only submit answer IDs to quiz type of IMAGE or TEXT");
        }

        // Stored answers are read first so a closed or exhausted quiz can still report its earlier
        // result.
        List<Long> submittedIds = mAnswerStore.getAnswersForTourStop(mTourStop.getId());
        // Correct when the difference of the correct IDs against the submitted IDs is empty.
        boolean isCorrect = JSAArrayUtil.difference(mCorrectAnswerIds, submittedIds).isEmpty();
        boolean answerLimitReached = false;
        AnswerResult result;

        // A quiz no longer in progress, or with no attempts left, does not store answerId and
        // reports the stored answers with the limit reached and 0 attempts.
        if (mQuizItem.getQuizState() != MYTTourStopQuiz.QuizState.IN_PROGRESS || mRemainingQuizAttempts == 0)
        {
            result = new AnswerResult(true, isCorrect, 0, getCorrectIds(submittedIds), getIncorrectIds(submittedIds));
        }
        else
        {
            // Add new submission
            mAnswerStore.saveAnswer(answerId);

            // Check answers again
            submittedIds = mAnswerStore.getAnswersForTourStop(mTourStop.getId());
            // Rechecked over the stored list including the new ID, because correctness depends on
            // all submissions together, not on this one alone.
            isCorrect = JSAArrayUtil.difference(mCorrectAnswerIds, submittedIds).isEmpty();

            // One less attempt
            mRemainingQuizAttempts -= 1;

            // Example: with 2 attempts left, a wrong ID leaves 1 and nothing is recorded; a second
            // wrong ID leaves 0, so the stop is marked incorrect and the service is started.
            if (isCorrect || (mRemainingQuizAttempts == 0))
            {
                // Record this quiz result
                mTourStop.setQuizCorrect(isCorrect);

                // Start a worker to process the result asynchronously
                MYTLocalJobUtil.SetTourStopQuizCorrectIntentService.startService(context, mTourStop.getId(), isCorrect);
            }

            answerLimitReached = mRemainingQuizAttempts == 0;
            result = new AnswerResult(answerLimitReached, isCorrect, mRemainingQuizAttempts, getCorrectIds(submittedIds), getIncorrectIds(submittedIds));
        }

        return result;
    }

    @NonNull
    AnswerResult checkAnswer(@NonNull String input)
    {
        // Text input is accepted only for MATCH_TEXT quizzes; ID quizzes go through the overloads
        // above.
        if (mQuizItem.getQuizType() != MYTTourStop.QuizType.MATCH_TEXT)
        {
            throw new IllegalArgumentException("Only submit text answers to quiz type of MATCH_TEXT");
        }

        final String submittedText = mAnswerStore.getTextAnswerForTourStop(mTourStop.getId());
        boolean isCorrect;

        AnswerResult result;

        // Unlike the ID overload, the quiz state is not consulted; only the attempt count decides
        // whether a new submission is taken.
        if (mRemainingQuizAttempts == 0)
        {
            if (submittedText == null)
            {
                // This shouldn't hit, but let's see when it does :)
                throw new IllegalStateException("0 attempts remaining with no saved answers");
            }

            // Comparison ignores case, so an input of "Paris" matches a stored answer of "paris".
            isCorrect = submittedText.equalsIgnoreCase(mQuizTextAnswer);
            result = new AnswerResult(true, isCorrect, 0);
        }
        else
        {
            // Save the submitted text answer
            mAnswerStore.saveAnswer(input);

            // Using one of the attempts
            mRemainingQuizAttempts -= 1;

            // The last attempt ends the quiz whether or not the input matches, so the limit is
            // reported as reached.
            if (mRemainingQuizAttempts == 0)
            {
                // No more attempts
                isCorrect = input.equalsIgnoreCase(mQuizTextAnswer);
                result = new AnswerResult(true, isCorrect, 0);
            }
            else
            {
                if (input.equalsIgnoreCase(mQuizTextAnswer))
                {
                    // Correct, finito quiz
                    result = new AnswerResult(false, true, mRemainingQuizAttempts);
                }
                else
                {
                    // Still has attempts left
                    result = new AnswerResult(false, false, mRemainingQuizAttempts);
                }
            }

            // As for ID quizzes, the outcome is recorded on a match or when the last attempt is used.
            if (result.isCorrect() || (mRemainingQuizAttempts == 0))
            {
                mTourStop.setQuizCorrect(result.isCorrect());
                // Uses the application context, as this overload takes no context parameter.
                MYTLocalJobUtil.SetTourStopQuizCorrectIntentService.startService(MYTApplication.getContext(), mTourStop.getId(), result.isCorrect());
            }
        }

        return result;
    }

    @NonNull
    private List<Long> getIncorrectIds(@NonNull List<Long> submittedIds)
    {
        // Submitted IDs that are not among the correct ones, copied into a new list for the
        // result.
        return new ArrayList<>(JSAArrayUtil.difference(submittedIds, mCorrectAnswerIds));
    }

    @NonNull
    private List<Long> getCorrectIds(@NonNull List<Long> submittedIds)
    {
        // IDs that are both correct and submitted, copied into a new list.
        return new ArrayList<>(JSAArrayUtil.intersection(mCorrectAnswerIds, submittedIds));
    }

    /**
     * Holds the outcome of one submission and does not change after construction; ID quizzes use
     * the five-argument form, while text quizzes use the three-argument form, which leaves both ID
     * lists empty.
     */
    public static class AnswerResult
    {
        private final boolean mAnswerLimitReached;
        private final boolean mIsCorrect;
        private final int mRemainingAttempts;

        @NonNull
        private final List<Long> mCorrectAnswerIds;

        @NonNull
        private final List<Long> mIncorrectAnswerIds;

        AnswerResult(boolean answerLimitReached, boolean isCorrect, int remainingAttempts, @NonNull List<Long> correctAnswerIds, @NonNull List<Long> incorrectAnswerIds)
        {
            mAnswerLimitReached = answerLimitReached;
            mIsCorrect = isCorrect;
            mRemainingAttempts = remainingAttempts;
            mCorrectAnswerIds = correctAnswerIds;
            mIncorrectAnswerIds = incorrectAnswerIds;
        }

        AnswerResult(boolean answerLimitReached, boolean isCorrect, int remainingAttempts)
        {
            mAnswerLimitReached = answerLimitReached;
            mIsCorrect = isCorrect;
            mRemainingAttempts = remainingAttempts;

            // No IDs
            mCorrectAnswerIds = Collections.emptyList();
            // Collections.emptyList returns lists that cannot be modified, so callers must not add
            // to them.
            mIncorrectAnswerIds = Collections.emptyList();
        }

        public boolean isCorrect()
        {
            return mIsCorrect;
        }

        public int getRemainingAttempts()
        {
            return mRemainingAttempts;
        }

        public boolean isAnswerLimitReached()
        {
            return mAnswerLimitReached;
        }

        @NonNull
        public List<Long> getCorrectAnswerIds()
        {
            return mCorrectAnswerIds;
        }

        @NonNull
        public List<Long> getIncorrectAnswerIds()
        {
            return mIncorrectAnswerIds;
        }
    }
}
