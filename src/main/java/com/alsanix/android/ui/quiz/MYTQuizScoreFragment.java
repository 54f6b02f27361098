/*
 * Score page at the end of a tour's quiz. The stop passed to newInstance only supplies the title
 * and icon. The score itself is counted over every stop the listener returns, each top-level stop
 * plus its direct sub-stops, counting stops of point type QUIZ_QUESTION and those recorded as
 * answered correctly. onStart recounts and redraws. The share button defers to the activity, which
 * returns a name through onUserNameReturned; there the score is recounted and sent through the
 * system share chooser.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

/**
 * Closes a quiz: shows how many of the tour's quiz questions were answered correctly and lets the
 * user share that score under a name. The host activity must implement FragmentListener.
 */
public class MYTQuizScoreFragment extends Fragment {
    /**
     * Argument key shared by newInstance and onActivityCreated.
     */
    private static final String EXTRA_TOUR_STOP = "extra_tour_stop";

    private FragmentListener mFragmentListener;
    private MYTTourStop mTourStop;
    /**
     * Both counts are rebuilt by countScore and only hold the current score after it has run.
     */
    private int mCorrectCount;
    private int mQuestionCount;

    private View mContentFrame;
    private TextView mTitleTextView;
    private ImageView mIconImageView;
    private TextView mScoreTextView;
    private Button mShareButton;

    public static MYTQuizScoreFragment newInstance(MYTTourStop subStop) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TOUR_STOP, subStop);
        MYTQuizScoreFragment fragment = new MYTQuizScoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Taken in onAttach so the listener is set before onCreateView wires the share button and
        // before onStart counts the score.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_score, container, false);
        mContentFrame = view.findViewById(R.id.content_frame);
        mTitleTextView = (TextView) view.findViewById(R.id.quiz_score_title_textview);
        mIconImageView = (ImageView) view.findViewById(R.id.quiz_score_imageview);
        mScoreTextView = (TextView) view.findViewById(R.id.quiz_score_textview);
        mShareButton = (Button) view.findViewById(R.id.quiz_score_share_button);

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentListener.onShareQuizScoreClick();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read before onStart, which follows onActivityCreated, because updateView relies on the
        // stop being set.
        mTourStop = getArguments().getParcelable(EXTRA_TOUR_STOP);
        if (mTourStop == null) throw new IllegalArgumentException("Must pass in an MYTourStop to use this quiz score fragment");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Counted each time the page shows, so answers given since it was made are included.
        countScore();
        updateView();
    }

    /**
     * Shares the score with the name the user entered.
     */
    public void onUserNameReturned(String name) {
        // Recounted so the shared numbers match the answers as they are now, even if the page has
        // not gone through onStart again.
        countScore();
        // Format arguments in order: entered name, correct count, question count, tour name; with
        // 7 of 10 right the counts are 7 and 10.
        final String text = getString(R.string.quiz_score_share_text, name, mCorrectCount, mQuestionCount, mFragmentListener.getTour().mName);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser makes the system show its app picker each time instead of using a
        // remembered default app.
        startActivity(Intent.createChooser(intent, getString(R.string.share_quiz_score_title)));
    }

    /**
     * Counts the tour's quiz questions, top-level stops and sub-stops, and those answered
     * correctly.
     */
    private void countScore() {
        // Reset first because countScore runs on every onStart and every share; without the reset
        // it would add onto the previous total.
        mCorrectCount = 0;
        mQuestionCount = 0;
        for (MYTTourStop stop : mFragmentListener.getTourStops()) {
            countQuestion(stop);
            // Only one level of sub-stops is walked.
            for (MYTTourStop subStop : stop.getSubStops()) {
                countQuestion(subStop);
            }
        }
    }

    private void countQuestion(MYTTourStop stop) {
        if (stop.getPointType() == MYTTourStop.PointType.QUIZ_QUESTION) {
            mQuestionCount++;
            // Comparing with Boolean.TRUE counts only a definite true, so false or null adds
            // nothing and no unboxing takes place.
            if (Boolean.TRUE.equals(stop.quizAnsweredCorrectly())) {
                mCorrectCount++;
            }
        }
    }

    private void updateView() {
        mTitleTextView.setText(mTourStop.getName());
        mScoreTextView.setText(getString(R.string.d_out_of_d_correct, mCorrectCount, mQuestionCount));

        final String iconPath = mTourStop.getQuizIconFilePath();
        if (iconPath != null) {
            // The icon path is handed to the loader as it is, unlike the answer images, which get
            // a file scheme put in front.
            MYTApplication.getImageLoader().displayImage(iconPath, mIconImageView, MYTApplication.getFadeInImageLoaderOptions());
            mIconImageView.setVisibility(View.VISIBLE);
        } else {
            mIconImageView.setVisibility(View.GONE);
        }

        // The palette is looked up from the listener's tour on every redraw, so the page follows
        // the tour's current colours.
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mFragmentListener.getTour());
        mContentFrame.setBackgroundColor(colorPalette.getBackgroundColor());
        mTitleTextView.setTextColor(colorPalette.getTextColor());
        mScoreTextView.setTextColor(colorPalette.getTextColor());
        mShareButton.setBackgroundColor(colorPalette.getStartButtonColor());
        mShareButton.setTextColor(colorPalette.getTourDetailsActionButtonTextColor());
    }

    public interface FragmentListener {
        MYTTour getTour();

        List<MYTTourStop> getTourStops();

        void onShareQuizScoreClick();
    }
}
