/*
 * Shows one tour stop's quiz question and checks the answers the user picks, in a vertical list
 * for text quizzes or a two-column grid for image quizzes. After each pick it plays feedback audio
 * and an animation. onAttach takes the host activity as the tour provider, onCreateView looks up
 * the views, and onActivityCreated builds the quiz master, the answer list and the adapter before
 * setting mViewsInitialised. Each answer click goes through handleAnswerClick to the quiz master.
 * The shared mAnswerWithState list is then refilled, media is played and updateView redraws.
 * Palette change events are received only between onStart and onStop, and they recolour the views.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.fresco.animation.drawable.AnimationListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAnswerStoreInDatabase;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTQuizMaster;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.ui.widgets.MYTCircleProgressBar;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTTextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.ellerton.japng.android.api.MYTAnimationDrawable;
import net.ellerton.japng.android.api.PngAndroid;
import net.ellerton.japng.error.PngException;

import nz.co.jsalibrary.android.event.JSAOnEventListener;
import nz.co.jsalibrary.android.event.events.JSAPropertyChangeEvent;
import nz.co.jsalibrary.android.media.JSASoundBox;
import nz.co.jsalibrary.android.util.JSAArrayUtil;

/**
 * Receives property change events from the application model while registered in onStart, and uses
 * them to rebuild the colour palette.
 */
public class MYTQuizFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>{
    private static final String TAG = "MYTQuizFragment";
    /**
     * Argument key: newInstance stores the parcelable tour stop under it, and onActivityCreated
     * reads the stop back.
     */
    private static final String EXTRA_TOUR_STOP = "extra_tour_stop";

    /**
     * Compared with the extension MimeTypeMap takes from the animation path; an animation with any
     * other extension is not played.
     */
    private static final String FILE_EXTENSION_WEBP = "webp";
    private static final String FILE_EXTENSION_APNG = "apng";

    /**
     * Column count for the grid used by IMAGE quizzes.
     */
    private static final int QUIZ_GRID_COLUMN_COUNT = 2;

    //region state
    private MYTColorPalette mColorPalette;

    private FragmentListener mFragmentListener;

    private MYTTourStop mTourStop;
    private MYTTourStopQuiz mQuiz;
    /**
     * Read once in onActivityCreated. handleAnswerClick compares it with the live quiz state to
     * notice that the quiz has finished, and updateView maps it to a status message when no answer
     * has been checked yet.
     */
    private MYTTourStopQuiz.QuizState mQuizState;
    private MYTQuizMaster mQuizMaster;
    private MYTQuizBaseAdapter mAdapter;
    /**
     * Null means no answer has been checked in this fragment instance yet, so the status button is
     * hidden unless updateView seeds this from mQuizState.
     */
    @Nullable private Boolean mLastAnswerCorrect = null; // This tracks the most recent answer check
    /**
     * Passed to the adapter's constructor and always cleared and refilled in place, never
     * reassigned, so the same list object stays behind the adapter.
     */
    private final List<MYTAnswerWithState> mAnswerWithState = new ArrayList<>();
    /**
     * Set at the end of onActivityCreated; until then updateView returns early, because it needs
     * mTourStop, mQuiz and mAdapter.
     */
    private boolean mViewsInitialised;
    //endregion state

    //region view
    private View mContentFrame;
    private MYTCircleProgressBar mQuestionProgressBar;
    private TextView mTitleTextView;
    private TextView mQuestionTextView;
    private TextView mQuestionStatusTextView;
    private RecyclerView mRecyclerView;
    private MYTItemOffsetDecoration mItemOffsetDecoration;
    private SimpleDraweeView mWebpView;
    private ImageView mApngView;
    //endregion view

    private JSASoundBox mSoundBox;
    /**
     * Token of the clip started last, kept so that a new clip or onStop can stop it first.
     */
    private JSASoundBox.SoundToken mPlayingAudioFile;

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Any property change event rebuilds the palette for the host's tour, hands it to the
        // adapter and recolours. This needs mAdapter, which exists because registration happens in
        // onStart, after onActivityCreated.
        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mFragmentListener.getTour());
        mAdapter.setColorPalette(mColorPalette);
        recolorViews();
    }

    //region - constructor
    /**
     * Get a new instance of the quiz fragment for a tour stop
     */
    public static MYTQuizFragment newInstance(MYTTourStop tourStop) {
        // The tour stop travels in the arguments bundle, which the framework keeps when it
        // re-creates the fragment.
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TOUR_STOP, tourStop);
        MYTQuizFragment fragment = new MYTQuizFragment();
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region - lifecycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set up views
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);
        // These fields are read later by onActivityCreated, updateView and recolorViews.
        mContentFrame = view.findViewById(R.id.content_frame);
        mTitleTextView = (TextView) view.findViewById(R.id.quiz_title_textview);
        mQuestionTextView = (TextView) view.findViewById(R.id.quiz_question_textview);
        mQuestionStatusTextView = (TextView) view.findViewById(R.id.question_status_textview);
        mQuestionProgressBar = (MYTCircleProgressBar) view.findViewById(R.id.quiz_circular_progressbar);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.quiz_recyclerview);
        mWebpView = (SimpleDraweeView) view.findViewById(R.id.quiz_webp_view);
        mApngView = (ImageView) view.findViewById(R.id.quiz_apng_view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // mFragmentListener is set only when the host implements FragmentListener.
        // onActivityCreated and onEvent get the tour through it.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTourStop = getArguments().getParcelable(EXTRA_TOUR_STOP);
        // The fragment cannot run without a tour stop, so it fails at once if the argument is
        // missing.
        if(mTourStop == null) throw new IllegalArgumentException("Must pass in an MYTourStop to use this quiz fragment");

        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mFragmentListener.getTour());

        mQuiz = mTourStop.getQuiz();

        // The quiz master checks answer ids against the quiz and keeps the answers in a database
        // store tied to this tour stop.
        mQuizMaster = new MYTQuizMaster(mQuiz, new MYTAnswerStoreInDatabase(getContext(), mTourStop));

        mQuizState = mQuiz.getQuizState();

        // Fill a list to back the quiz answers
        mAnswerWithState.clear();
        // Initial fill from the quiz; handleAnswerClick and updateView refill it the same way
        // later.
        mAnswerWithState.addAll(mQuiz.getAnswersWithState());

        // Set up the recyclerview to have items appropriate to the type of question
        MYTTourStop.QuizType quizType = mQuiz.getQuizType();
        // TEXT gets a vertical list and IMAGE a grid of QUIZ_GRID_COLUMN_COUNT columns; any other
        // type throws, so mAdapter is always set past this point.
        switch (quizType) {
            case TEXT: {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                mAdapter = new MYTQuizTextQuestionAdapter(getContext(), mQuizState, mAnswerWithState, mColorPalette);
            } break;

            case IMAGE: {
                mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), QUIZ_GRID_COLUMN_COUNT));
                mAdapter = new MYTQuizImageQuestionAdapter(getContext(), mQuizState, mAnswerWithState, mColorPalette);
            } break;

            default: throw new IllegalArgumentException("Unknown quiz type when setting up quiz fragment: " + quizType.toString());
        }
        // Every answer tap reaches handleAnswerClick together with its adapter position, so only
        // that row needs redrawing.
        mAdapter.setAnswerClickListener(new MYTQuizBaseAdapter.AnswerClickListener() {
            @Override
            public void onAnswerClick(int selectedItemPosition, MYTTourStopQuizAnswer answer) {
                handleAnswerClick(selectedItemPosition, answer);
            }
        });

        //Add recyclerview item padding decoration
        mItemOffsetDecoration = new MYTItemOffsetDecoration(getContext(), R.dimen.margin_4dp);

        // Adds spacing around each item, taken from the margin_4dp dimension.
        mRecyclerView.addItemDecoration(mItemOffsetDecoration);
        mRecyclerView.setAdapter(mAdapter);

        // recolorViews calls notifyDataSetChanged on mAdapter, so it has to come after the adapter
        // is created and attached.
        recolorViews();

        // Set last, so that updateView only runs once every field above is ready.
        mViewsInitialised = true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStart() {
        super.onStart();

        // Palette events are delivered only while started; onStop unregisters again.
        MYTApplication.getApplicationModel().registerListener(this);

        // Refreshes the text, progress and status every time the fragment becomes visible.
        updateView();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStop() {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);

        //Stop any sound that might be playing
        if(mSoundBox != null && mPlayingAudioFile != null) mSoundBox.stop(mPlayingAudioFile);
    }
    //endregion

    //region - UI work
    /**
     * Updates the views
     */
    private void updateView() {
        // Skips work when the fragment is detached or onActivityCreated has not finished.
        if(!isAdded() || !mViewsInitialised) return;

        // Instead of checking the answers individually and updating their state,
        // let's just fill out the list again based on the data we checked.
        if(mTourStop.quizAnsweredCorrectly() != null) {
            mAnswerWithState.clear();
            mAnswerWithState.addAll(mQuiz.getAnswersWithState());
            mAdapter.notifyDataSetChanged();
        }

        //Update the title
        mTitleTextView.setText(mTourStop.getName());

        // Update the question
        mQuestionTextView.setText(getBodyText());
        // The size is worked out from the user's text size preference by getBodyTextSize.
        mQuestionTextView.setTextSize(getBodyTextSize());

        final int numberOfCorrectAnswers = mQuiz.getCorrectAnswerCount();

        // Updating the circular progress bar
        final List<MYTAnswerWithState> answersWithState = mQuiz.getAnswersWithState();
        // Counts the answers the user has selected that are also correct ones.
        ArrayList<MYTAnswerWithState> usersCorrectAnswers = JSAArrayUtil.filter(answersWithState, new JSAArrayUtil.FilterFunction<MYTAnswerWithState>() {
            public boolean filter(MYTAnswerWithState item) {
                return item.isSelected()  && item.getAnswer().isCorrect();
            }
        });

        // Only show the progress bar while a quiz with several correct answers is in progress
        mQuestionProgressBar.setVisibility(numberOfCorrectAnswers > 1 && mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.IN_PROGRESS ? View.VISIBLE : View.GONE);
        mQuestionProgressBar.setTextSize(14);
        // Progress in percent; for example, 1 of 3 correct answers gives 1 / 3f * 100 = 33.3. With
        // 0 correct answers this is 0 / 0f, which is NaN, but the bar is already hidden because
        // the count is not above 1.
        mQuestionProgressBar.setProgressWithAnimation(usersCorrectAnswers.size() / (float) numberOfCorrectAnswers * 100);
        mQuestionProgressBar.setText(String.format(getString(R.string.d_out_of_d_correct), usersCorrectAnswers.size(), numberOfCorrectAnswers));
        // Marks the bar complete once every correct answer has been selected, for example 3 of 3.
        mQuestionProgressBar.setComplete(usersCorrectAnswers.size() == numberOfCorrectAnswers);

        // Knowing whether the last answer was correct or not lets us show a message based on the last answer check.
        //
        // However when a user loads the quiz fragment for the first time, which is to say there was no previous check,
        // we need to stop them from seeing 'try again' when the quiz is actually complete.
        // So we fall back to the quiz state read when the fragment was set up.
        if(mLastAnswerCorrect == null) {
            // IN_PROGRESS leaves the value null, which hides the status button; a finished quiz
            // shows its final result instead of a retry message.
            switch (mQuizState) {
                case IN_PROGRESS:
                    mLastAnswerCorrect = null;
                    break;
                case INCORRECT:
                    mLastAnswerCorrect = false;
                    break;
                case CORRECT:
                    mLastAnswerCorrect = true;
                    break;
            }
        }

        // Update the question status button
        mQuestionStatusTextView.setText(getQuestionStateButtonText(mLastAnswerCorrect));

        // The cast needs the status view's background to be a GradientDrawable, so the colour can
        // be changed without replacing the shape.
        GradientDrawable background = (GradientDrawable) mQuestionStatusTextView.getBackground();
        background.setColor(getQuestionStateButtonColor(mLastAnswerCorrect));
    }
    //endregion

    /**
     * Returns the color that the feedback button should be.
     * Set this to transparent if we should hide it.
     */
    private int getQuestionStateButtonColor(@Nullable Boolean lastAnswerCorrect) {
        // Follows the same decision order as getQuestionStateButtonText. No check yet gives
        // transparent, which hides the button. A finished correct quiz or a correct pick in an
        // unfinished quiz gives the start button colour, and every other case gives the delete
        // button colour. For example, a correct pick while the quiz is IN_PROGRESS shows
        // correct_pick_again on the start colour.
        boolean showChooseAnswer = false;
        boolean showQuizFinishedCorrect = false;
        boolean showQuizFinishedIncorrect = false;
        boolean showCorrectPickAgain = false;

        if(lastAnswerCorrect == null) {
            showChooseAnswer = true;
        } else {
            showQuizFinishedCorrect = mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.CORRECT;
            showQuizFinishedIncorrect = mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.INCORRECT;
            showCorrectPickAgain = lastAnswerCorrect && mQuiz.getQuizState() != MYTTourStopQuiz.QuizState.CORRECT;
        }

        return showChooseAnswer ? Color.TRANSPARENT :
                showQuizFinishedCorrect ? mColorPalette.getStartButtonColor() :
                        showQuizFinishedIncorrect ? mColorPalette.getDeleteButtonColor() :
                                showCorrectPickAgain ? mColorPalette.getStartButtonColor() : mColorPalette.getDeleteButtonColor();
    }

    /**
     * Must keep the same order of checks as getQuestionStateButtonColor, so each message gets its
     * matching colour; the last case, a wrong pick with the quiz unfinished, gives
     * incorrect_try_again.
     */
    @StringRes
    private int getQuestionStateButtonText(@Nullable Boolean lastAnswerCorrect) {
        boolean showChooseAnswer = false;
        boolean showQuizFinishedCorrect = false;
        boolean showQuizFinishedIncorrect = false;
        boolean showCorrectPickAgain = false;

        if(lastAnswerCorrect == null) {
            showChooseAnswer = true;
        } else {
            showQuizFinishedCorrect = mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.CORRECT;
            showQuizFinishedIncorrect = mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.INCORRECT;
            showCorrectPickAgain = lastAnswerCorrect && mQuiz.getQuizState() != MYTTourStopQuiz.QuizState.CORRECT;
        }

        return showChooseAnswer ? R.string.choose_an_answer :
                showQuizFinishedCorrect ? R.string.correct :
                        showQuizFinishedIncorrect ? R.string.incorrect :
                                showCorrectPickAgain ? R.string.correct_pick_again : R.string.incorrect_try_again;
    }

    //region helpers - text
    /**
     * Generate html body text for the question from the tour stop subtitle, directions and description
     */
    private CharSequence getBodyText() {
        // Builds HTML with a bold subtitle, italic directions and a plain description, each in its
        // own paragraph and only if present. Html.fromHtml parses it with a tag handler for
        // unordered lists. With none of the three present, the result is empty.
        StringBuilder sb = new StringBuilder();

        // Set subtitle
        if(mTourStop.hasSubtitle()) {
            sb.append("<p><b>");
            sb.append(mTourStop.getSubtitle());
            sb.append("</b></p>");
        }

        // Set directions
        if(mTourStop.hasDirections()) {
            sb.append("<p><i>");
            sb.append(mTourStop.getDirections());
            sb.append("</i></p>");
        }

        // Set description
        if(mTourStop.hasDescription()) {
            sb.append("<p>");
            sb.append(mTourStop.getPointDescription());
            sb.append("</p>");
        }

        // Parse html
        Spanned fromHtml = Html.fromHtml(sb.toString(), null, new MYTTextUtil.UnorderedListTagHandler());
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(fromHtml);

        return strBuilder;
    }

    private float getBodyTextSize() {
        // The preference is stored as a string and parsed to an Integer. It is compared with the
        // small_text and large_text integer resources, and any other value falls back to the
        // medium text dimension.
        Integer sizeId = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext())
                .getString("text_size_preference", String.valueOf(R.integer.normal_text)));
        int sizeDimenResource = R.dimen.application_text_medium;
        if (sizeId == (getResources().getInteger(R.integer.small_text))) {
            sizeDimenResource = R.dimen.application_text_small;
        } else if (sizeId == (getResources().getInteger(R.integer.large_text))) {
            sizeDimenResource = R.dimen.application_text_large;
        }

        // Divides the pixel dimension by the display density because setTextSize(float) reads its
        // argument as sp; for example, a 16dp dimension is 32px at density 2 and comes back as 16.
        return getResources().getDimension(sizeDimenResource) / getResources().getDisplayMetrics().density;
    }
    //endregion

    //region - helpers - style and celebration
    /**
     * Handles a click on an answer by checking it with the quiz master
     * and playing the matching audio and animation.
     */
    private void handleAnswerClick(int selectedItemPosition, MYTTourStopQuizAnswer answer) {
        // Delegate to the quiz master
        MYTQuizMaster.AnswerResult result = mQuizMaster.checkAnswer(answer.getId());

        // Set whether this answer was correct or not, for humans to see
        mLastAnswerCorrect = result.getCorrectAnswerIds().contains(answer.getId());

        // If the quiz is now finished, tell the adapter so it can render it
        if(mQuizState != mQuiz.getQuizState()) {
            // A live state that differs from the state read at setup means this pick finished the
            // quiz, so the adapter gets CORRECT or INCORRECT from the result.
            if(result.isCorrect()) {
                mAdapter.setQuizState(MYTTourStopQuiz.QuizState.CORRECT);
            } else {
                mAdapter.setQuizState(MYTTourStopQuiz.QuizState.INCORRECT);
            }
        }

        // Refill the list backing the quiz answers, and tell it the item changed
        mAnswerWithState.clear();
        // The list is refilled with the states the quiz master just stored, and only the tapped
        // row is rebound.
        mAnswerWithState.addAll(mQuiz.getAnswersWithState());
        mAdapter.notifyItemChanged(selectedItemPosition);

        String audioFilePath;
        String animationFilePath;
        // A correct result uses the stop's correct media. A wrong pick with attempts left uses
        // that answer's own media, and the wrong pick that uses up the last attempt, when
        // getRemainingAttempts is 0, uses the stop's incorrect media.
        if(result.isCorrect()) {
            // Play correct file
            audioFilePath =  mTourStop.getUriForCorrectAudioFile();
            animationFilePath = mTourStop.getCorrectAnimationFile();
        } else {
            // Either this wrong answer isn't the last wrong answer (so show 'try again'), or its the last wrong answer (so show 'incorrect')
            if (result.getRemainingAttempts() != 0) {
                audioFilePath = answer.getUriForAudioFilePath();
                animationFilePath = answer.getAnimationFilePath();
            } else {
                // this wrong answer is the last wrong answer
                audioFilePath = mTourStop.getUriForIncorrectAudioFile();
                animationFilePath = mTourStop.getInCorrectAnimationFile();
            }
        }

        // A null path means there is no sound for this outcome.
        if(audioFilePath != null) {
            playAudioFile(new File(audioFilePath));
        }

        if(animationFilePath != null) {

            // The extension of the path chooses the player: webp goes to Fresco and apng to the
            // APNG decoder.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(animationFilePath);
            final File animationFile = new File(animationFilePath);

            switch (fileExtension) {
                case FILE_EXTENSION_WEBP:
                    playWebp(Uri.fromFile(animationFile));
                    break;

                case FILE_EXTENSION_APNG:
                    // try-with-resources closes the stream once playApng returns, because
                    // PngAndroid.readDrawable reads it within that call.
                    try (InputStream animationStream = new FileInputStream(animationFile)) {
                        playApng(animationStream);
                    } catch (IOException e) {
                        Log.e(TAG, "handleAnswerClick: ", e);
                    }
                    break;
            }
        }

        // Runs last, so the status text and colour reflect the new mLastAnswerCorrect and quiz
        // state.
        updateView();
    }

    private void playAudioFile(File file) {
        // The sound box is created on first use and then reused for later clips.
        if (mSoundBox == null) {
            mSoundBox = new JSASoundBox();
        }
        try {
            // Stops the previous clip, so only one clip plays at a time.
            if (mPlayingAudioFile != null) {
                mSoundBox.stop(mPlayingAudioFile);
            }
            mPlayingAudioFile = mSoundBox.start(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void playApng(InputStream inputstream) {
        // The view is shown before decoding. On a PngException, d stays null, so setImageDrawable
        // clears the view and it stays hidden.
        mApngView.setVisibility(View.VISIBLE);
        Drawable d = null;
        try {
            d = PngAndroid.readDrawable(getContext(), inputstream);
        } catch (PngException e) {
            Log.e(TAG, "playApng: ", e);
            MYTRaygunUtil.sendException(e);
            mApngView.setVisibility(View.GONE);
        }
        mApngView.setImageDrawable(d);
        // Only an MYTAnimationDrawable is played, once, and hidden through onAnimationFinish when
        // it ends; any other drawable, or null, hides the view at once.
        if (d instanceof MYTAnimationDrawable) {
            ((AnimationDrawable) d).setOneShot(true);
            ((AnimationDrawable) d).start();
            ((MYTAnimationDrawable) d).setAnimationFinishListener(new MYTAnimationDrawable.AnimationFinishListener() {
                @Override
                public void onAnimationFinished() {
                    onAnimationFinish();
                }
            });
        } else {
            mApngView.setVisibility(View.GONE);
        }
    }

    private void playWebp(Uri uri) {
        // Fresco loads the file and starts playing it itself. Once the final image is set, an
        // AnimatedDrawable2 gets a stop listener that hides the view. Its backend is wrapped with
        // a loop count of 1, so the animation plays once and then stops. A still image, with anim
        // null, hides the view.
        mWebpView.setVisibility(View.VISIBLE);
        DraweeController ctrl = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable final ImageInfo imageInfo, @Nullable final Animatable anim) {
                        if (anim != null) {
                            try {
                                // Check if anim is an AnimatedDrawable2
                                if (anim instanceof AnimatedDrawable2) {
                                    final AnimatedDrawable2 animatedDrawable2 = (AnimatedDrawable2) anim;
                                    ((AnimatedDrawable2) anim).setAnimationListener(new AnimationListener() {
                                        @Override
                                        public void onAnimationStart(AnimatedDrawable2 drawable) {
                                        }

                                        @Override
                                        public void onAnimationReset(AnimatedDrawable2 drawable) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(AnimatedDrawable2 drawable) {
                                        }

                                        @Override
                                        public void onAnimationFrame(AnimatedDrawable2 drawable, int frameNumber) {
                                        }

                                        @Override
                                        public void onAnimationStop(AnimatedDrawable2 drawable) {
                                            onAnimationFinish();
                                        }
                                    });
                                    animatedDrawable2.setAnimationBackend(new MYTLoopCountModifyingBackend(animatedDrawable2.getAnimationBackend(), 1));
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "onFinalImageSet: ", e);
                                MYTRaygunUtil.sendException(e);
                                mWebpView.setVisibility(View.GONE);
                            }
                            anim.start();
                        } else {
                            mWebpView.setVisibility(View.GONE);
                        }
                    }
                }).build();
        mWebpView.setController(ctrl);
    }

    /**
     * Hides both animation views, since it is shared by the APNG and WebP finish callbacks.
     */
    private void onAnimationFinish(){
        // Image animation has finished
        mApngView.setVisibility(View.GONE);
        mWebpView.setVisibility(View.GONE);
    }

    //endregion

    //region - helpers - layout
    private void recolorViews() {
        // Applies the current palette to the fixed views, then notifyDataSetChanged rebinds the
        // adapter's items with the palette already set on it.
        mContentFrame.setBackgroundColor(mColorPalette.getBackgroundColor());
        mTitleTextView.setTextColor(mColorPalette.getTextColor());
        mQuestionTextView.setTextColor(mColorPalette.getTextColor());
        mQuestionStatusTextView.setTextColor(mColorPalette.getTourDetailsActionButtonTextColor());
        mQuestionProgressBar.setColor(mColorPalette.getStartButtonColor());
        mQuestionProgressBar.setTextColor(mColorPalette.getTextColor());

        mAdapter.notifyDataSetChanged();
    }
    //endregion

    //region inner types

    public interface FragmentListener {
        /**
         * Supplies the tour whose colour palette the fragment uses.
         */
        MYTTour getTour();
    }
    //endregion

}
