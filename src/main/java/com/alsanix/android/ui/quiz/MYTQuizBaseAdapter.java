/*
 * Base RecyclerView adapter for quiz answers. Subclasses inflate the row and fill in the answer's
 * content, while this class draws each row's state and handles taps. The answer list passed in is
 * kept by reference rather than copied, so the owner's changes show after a notify call. The quiz
 * state and colour palette can be swapped through setters, but rows only reflect them once
 * rebound. Taps reach the AnswerClickListener only for unpicked answers while the quiz is in
 * progress.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

/**
 * One row per quiz answer. A selected answer is filled with the palette's start button colour when
 * it is correct and with its delete button colour when it is not. Once the quiz has ended, the
 * correct answers the user did not pick are outlined in the start button colour.
 *
 * The answer list belongs to the quiz fragment, which refills it in place.
 */
public abstract class MYTQuizBaseAdapter extends RecyclerView.Adapter<MYTQuizBaseAdapter.AnswerViewHolder> {

    protected final Context mContext;
    private final List<MYTAnswerWithState> mAnswers;
    private MYTTourStopQuiz.QuizState mQuizState;
    private MYTColorPalette mColorPalette;
    private AnswerClickListener mAnswerClickListener;

    public MYTQuizBaseAdapter(Context context, MYTTourStopQuiz.QuizState quizState, List<MYTAnswerWithState> answers, MYTColorPalette colorPalette) {
        mContext = context;
        mQuizState = quizState;
        mAnswers = answers;
        mColorPalette = colorPalette;
    }

    /**
     * Shows the answer's text or image in the row.
     */
    protected abstract void bindAnswer(AnswerViewHolder holder, MYTTourStopQuizAnswer answer);

    @Override
    public void onBindViewHolder(final AnswerViewHolder holder, int position) {
        final MYTAnswerWithState answerWithState = mAnswers.get(position);
        final MYTTourStopQuizAnswer answer = answerWithState.getAnswer();

        bindAnswer(holder, answer);

        // The full stroke width outlines missed correct answers, and other unpicked rows get a
        // quarter of it. Integer division applies, so 12px becomes 3px and 2px becomes 0.
        final int strokeWidth = mContext.getResources().getDimensionPixelSize(R.dimen.margin_4dp);
        // A fresh drawable is made per bind because setColor and setStroke change the drawable
        // itself; one shared object would show the same look on every row.
        GradientDrawable background = new GradientDrawable();
        if (answerWithState.isSelected()) {
            background.setColor(answer.isCorrect() ? mColorPalette.getStartButtonColor() : mColorPalette.getDeleteButtonColor());
        } else {
            background.setColor(Color.TRANSPARENT);
            // Once the quiz is in any state other than IN_PROGRESS, correct unpicked answers are
            // outlined to reveal them. While it runs, every unpicked row looks the same, so none
            // is given away.
            if (answer.isCorrect() && mQuizState != MYTTourStopQuiz.QuizState.IN_PROGRESS) {
                background.setStroke(strokeWidth, mColorPalette.getStartButtonColor());
            } else {
                background.setStroke(strokeWidth / 4, mColorPalette.getTextColor());
            }
        }
        holder.itemView.setBackground(background);
        // Mirrors the pick in the view's selected state, so state-list drawables or colours in the
        // row layout can follow it.
        holder.itemView.setSelected(answerWithState.isSelected());

        // Only answers not picked yet can be picked, and only while the quiz is in progress: the
        // quiz master would store a second pick of the same answer as another attempt.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position is read at tap time rather than the position bound
                // earlier, since rows may have moved; NO_POSITION means the row is not laid out or
                // is being removed.
                final int adapterPosition = holder.getAdapterPosition();
                if (mAnswerClickListener == null || adapterPosition == RecyclerView.NO_POSITION
                        || mQuizState != MYTTourStopQuiz.QuizState.IN_PROGRESS) {
                    return;
                }
                final MYTAnswerWithState clicked = mAnswers.get(adapterPosition);
                if (!clicked.isSelected()) {
                    mAnswerClickListener.onAnswerClick(adapterPosition, clicked.getAnswer());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAnswers.size();
    }

    public void setAnswerClickListener(AnswerClickListener answerClickListener) {
        mAnswerClickListener = answerClickListener;
    }

    public void setColorPalette(MYTColorPalette colorPalette) {
        mColorPalette = colorPalette;
    }

    /**
     * Does not rebind; the caller must notify the adapter for the rows to show the new state.
     */
    public void setQuizState(MYTTourStopQuiz.QuizState quizState) {
        mQuizState = quizState;
    }

    protected MYTColorPalette getColorPalette() {
        return mColorPalette;
    }

    public static class AnswerViewHolder extends RecyclerView.ViewHolder {

        public AnswerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface AnswerClickListener {
        void onAnswerClick(int selectedItemPosition, MYTTourStopQuizAnswer answer);
    }
}
