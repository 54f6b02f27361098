/*
 * Text variant of the quiz answer adapter: rows are inflated from quiz_text_answer_row and show
 * the answer's text. The base class draws the selection state and handles taps.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

/**
 * Shows each answer's text in a row.
 */
public class MYTQuizTextQuestionAdapter extends MYTQuizBaseAdapter {

    public MYTQuizTextQuestionAdapter(Context context, MYTTourStopQuiz.QuizState quizState, List<MYTAnswerWithState> answers, MYTColorPalette colorPalette) {
        super(context, quizState, answers, colorPalette);
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnswerViewHolder(LayoutInflater.from(mContext).inflate(R.layout.quiz_text_answer_row, parent, false));
    }

    @Override
    protected void bindAnswer(AnswerViewHolder holder, MYTTourStopQuizAnswer answer) {
        TextView textView = (TextView) holder.itemView.findViewById(R.id.quiz_answer_textview);
        textView.setText(answer.getText());
        // The colour is read from the current palette at each bind, so after setColorPalette a
        // rebind picks up the new text colour.
        textView.setTextColor(getColorPalette().getTextColor());
    }
}
