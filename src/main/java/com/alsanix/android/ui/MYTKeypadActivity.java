/*
 * Collects a stop number on an on-screen number pad and returns it to the starting activity.
 * startActivity passes the digit count, colour choice and allowed numbers as extras, and onCreate
 * reads them and wires the ten digit buttons, delete and go. Digit and delete taps change mEntered
 * and redraw through updateView. Go runs submit, which either sets the result and finishes or
 * shows a message and clears the entry. getColorPalette supplies the colours for both the pad
 * views and the action bar hooks.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;

/**
 * A number pad for entering a stop's keypad number. It takes as many digits as the tour's keypad
 * has, and returns the number under RESULT_EXTRA_STOP_NUMBER_ENTERED only when a stop has it; an
 * unknown number is refused on the pad.
 */
public class MYTKeypadActivity extends MYTAbstractActivity {

    /**
     * Key of the result extra; its value is the entered digits as a string, exactly as typed, with
     * leading zeros kept.
     */
    public static final String RESULT_EXTRA_STOP_NUMBER_ENTERED = "RESULT_EXTRA_STOP_NUMBER_ENTERED";

    private static final String NUM_DIGITS_EXTRA = "num_digits_extra";
    private static final String USE_APP_COLOR_SCHEME_EXTRA = "use_app_color_scheme_extra";
    private static final String VALID_STOP_NUMBERS_EXTRA = "valid_stop_numbers_extra";

    /**
     * Index i holds the id of the button for digit i; onCreate relies on this order to map each
     * button to its character.
     */
    private static final int[] DIGIT_BUTTON_IDS = {
            R.id.keypad_button_0, R.id.keypad_button_1, R.id.keypad_button_2, R.id.keypad_button_3, R.id.keypad_button_4,
            R.id.keypad_button_5, R.id.keypad_button_6, R.id.keypad_button_7, R.id.keypad_button_8, R.id.keypad_button_9};

    /**
     * Maximum length of the entry and width of the display; 0 when the extra is missing, and then
     * no digit is accepted and the display stays empty.
     */
    private int mNumDigits;
    private boolean mUseAppColorScheme;
    /**
     * Compared by exact string equality in submit, so "07" and "7" differ; null when the extra is
     * missing, and then every entry is refused.
     */
    private ArrayList<String> mValidStopNumbers;
    /**
     * Digits typed so far, never longer than mNumDigits; shared by the button listeners, submit
     * and updateView.
     */
    private final StringBuilder mEntered = new StringBuilder();

    private TextView mEntryTextView;
    private TextView mMessageTextView;

    /**
     * The caller gets RESULT_OK and the number only when a known stop was entered; otherwise the
     * screen ends without setResult and the caller gets the default cancelled result.
     */
    public static void startActivity(@NonNull final Activity activity,
                                     final int numDigits,
                                     final boolean useAppColorScheme,
                                     final int requestCode,
                                     @NonNull final ArrayList<String> validStopNumbers) {
        final Intent intent = new Intent(activity, MYTKeypadActivity.class);
        intent.putExtra(NUM_DIGITS_EXTRA, numDigits);
        intent.putExtra(USE_APP_COLOR_SCHEME_EXTRA, useAppColorScheme);
        intent.putStringArrayListExtra(VALID_STOP_NUMBERS_EXTRA, validStopNumbers);

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keypad_activity);

        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.keypad_title);

        mNumDigits = getIntent().getIntExtra(NUM_DIGITS_EXTRA, 0);
        mUseAppColorScheme = getIntent().getBooleanExtra(USE_APP_COLOR_SCHEME_EXTRA, false);
        mValidStopNumbers = getIntent().getStringArrayListExtra(VALID_STOP_NUMBERS_EXTRA);

        mEntryTextView = (TextView) findViewById(R.id.keypad_entry_textview);
        mMessageTextView = (TextView) findViewById(R.id.keypad_message_textview);

        for (int digit = 0; digit < DIGIT_BUTTON_IDS.length; digit++) {
            // Example: digit 3 gives '0' + 3, the character '3'.
            final char digitChar = (char) ('0' + digit);
            findViewById(DIGIT_BUTTON_IDS[digit]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Digits beyond the tour's keypad length are ignored.
                    if (mEntered.length() < mNumDigits) {
                        mEntered.append(digitChar);
                        // A new digit clears the unknown-stop message left by a refused submit.
                        mMessageTextView.setText(null);
                        updateView();
                    }
                }
            });
        }

        findViewById(R.id.keypad_button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEntered.length() > 0) {
                    mEntered.deleteCharAt(mEntered.length() - 1);
                    updateView();
                }
            }
        });

        findViewById(R.id.keypad_button_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Draws the placeholders for an empty entry before any tap, e.g. "___" for three digits.
        updateView();
        recolorViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A number that no stop has is refused and cleared; a known one is returned.
     */
    private void submit() {
        final String entered = mEntered.toString();
        // Go on an empty entry does nothing and leaves any message shown.
        if (entered.isEmpty()) {
            return;
        }

        if (mValidStopNumbers != null && mValidStopNumbers.contains(entered)) {
            final Intent data = new Intent();
            data.putExtra(RESULT_EXTRA_STOP_NUMBER_ENTERED, entered);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // The refused number stays visible in the message while the entry restarts from empty.
            mMessageTextView.setText(getString(R.string.keypad_unknown_stop_s, entered));
            mEntered.setLength(0);
            updateView();
        }
    }

    /**
     * The entered digits, then one underscore for each digit still to enter, e.g. "12_".
     */
    private void updateView() {
        final StringBuilder display = new StringBuilder(mEntered);
        // Example: with mNumDigits 4 and "12" entered, two underscores are added, giving "12__".
        while (display.length() < mNumDigits) {
            display.append('_');
        }
        mEntryTextView.setText(display.toString());
    }

    /**
     * The tour's palette, or the app's one when the tour uses the app colour scheme.
     */
    @Nullable
    private MYTColorPalette getColorPalette() {
        // Looked up on each call, so recolorViews and both action bar hooks always use the same
        // source.
        return mUseAppColorScheme
                ? MYTApplication.getApplicationModel().getColorPalette()
                : MYTApplication.getApplicationModel().getTourColorPalette(false);
    }

    private void recolorViews() {
        final MYTColorPalette colorPalette = getColorPalette();
        // Without a palette the layout's own colours stay.
        if (colorPalette == null) {
            return;
        }

        getWindow().getDecorView().setBackgroundColor(colorPalette.getBackgroundColor());
        mEntryTextView.setTextColor(colorPalette.getTextColor());
        // The message uses the palette's delete button colour rather than its text colour.
        mMessageTextView.setTextColor(colorPalette.getDeleteButtonColor());
        for (int id : DIGIT_BUTTON_IDS) {
            ((Button) findViewById(id)).setTextColor(colorPalette.getTextColor());
        }
        ((Button) findViewById(R.id.keypad_button_delete)).setTextColor(colorPalette.getTextColor());
        ((Button) findViewById(R.id.keypad_button_go)).setTextColor(colorPalette.getTextColor());
    }

    /**
     * Both action bar hooks use the same palette as the pad views, so bar and pad match.
     */
    @Override
    protected void recolorActionBar() {
        recolorActionBar(getColorPalette());
    }

    @Override
    protected void recolorActionBarText() {
        recolorActionBarText(getColorPalette());
    }
}
