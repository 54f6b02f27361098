/*
 * Opens a URL in an in-app web view. startActivity puts the URL and the tour-colour flag into the
 * intent and starts the screen; onCreate reads both back, and the base activity's two recolor
 * hooks choose the palette from the flag. The up arrow finishes the screen.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;

/**
 * Shows a link from a description inside the app. Pages the link leads to open in the same view.
 * With useTourColors the toolbar takes the current tour's palette, otherwise the app's.
 */
public class MYTViewLinkActivity extends MYTAbstractActivity {

    private static final String URL_EXTRA = "url_extra";
    private static final String USE_TOUR_COLORS_EXTRA = "use_tour_colors_extra";

    private boolean mUseTourColors;


    /**
     * Returns the same intent it has just started the activity with.
     */
    public static Intent startActivity(Activity activity, String url, boolean useTourColors) {
        Intent intent = new Intent(activity, MYTViewLinkActivity.class);
        intent.putExtra(URL_EXTRA, url);
        intent.putExtra(USE_TOUR_COLORS_EXTRA, useTourColors);
        activity.startActivity(intent);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_link_activity);
        ButterKnife.bind(this, this);

        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // False when the extra is missing, which keeps the app's colouring in both recolor hooks.
        mUseTourColors = getIntent().getBooleanExtra(USE_TOUR_COLORS_EXTRA, false);

        WebView webView = (WebView) findViewById(R.id.link_webview);
        // With a WebViewClient set, links followed in the page load in this web view instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(URL_EXTRA));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void recolorActionBar() {
        // Without the flag the base class's own colouring is used.
        if (mUseTourColors) {
            recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
        } else {
            super.recolorActionBar();
        }
    }


    @Override
    protected void recolorActionBarText() {
        // Makes the same choice for the action bar text, so the bar and its text never mix
        // palettes.
        if (mUseTourColors) {
            recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
        } else {
            super.recolorActionBarText();
        }
    }
}
