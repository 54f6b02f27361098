/*
 * Image variant of the quiz answer adapter: it inflates quiz_image_answer_row and binds only the
 * picture, leaving selection colours and taps to the base class. Pictures are loaded from local
 * files through the application's shared image loader with its fade-in options. Answers without a
 * picture have the view cleared.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

/**
 * Shows each answer's image in a grid cell. The answer's text, if any, is the image's content
 * description.
 */
public class MYTQuizImageQuestionAdapter extends MYTQuizBaseAdapter {

    public MYTQuizImageQuestionAdapter(Context context, MYTTourStopQuiz.QuizState quizState, List<MYTAnswerWithState> answers, MYTColorPalette colorPalette) {
        super(context, quizState, answers, colorPalette);
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnswerViewHolder(LayoutInflater.from(mContext).inflate(R.layout.quiz_image_answer_row, parent, false));
    }

    @Override
    protected void bindAnswer(AnswerViewHolder holder, MYTTourStopQuizAnswer answer) {
        ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.quiz_answer_imageview);
        imageView.setContentDescription(answer.getText());

        final String imagePath = answer.getImageFilePath();
        if (imagePath != null) {
            // The stored path is a plain local file path, so the file scheme is put in front for
            // the loader.
            MYTApplication.getImageLoader().displayImage("file://" + imagePath, imageView, MYTApplication.getFadeInImageLoaderOptions());
        } else {
            // Rows are recycled, so without clearing, the picture of the answer last bound to this
            // view would stay visible.
            imageView.setImageDrawable(null);
        }
    }
}
