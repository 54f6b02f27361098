/*
 * Puts the hosting activity's panorama page into a WebView, but only while the host reports its
 * server ready. Two routes lead to loadPanorama: onActivityCreated, and onPanoramaUnzipped, which
 * the activity calls after unzipping. Both routes check isServerReady first, so a page is never
 * requested before the server can answer. The listener is taken from the activity in
 * onActivityCreated, and the WebView is destroyed together with the fragment's view.
 */
package com.alsanix.android.ui.panorama;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTourStop;

/**
 * Shows the panorama that the hosting activity's local web server serves. Declared in the layout,
 * so it takes its listener from the activity.
 */
public class MYTPanoramaFragment extends Fragment {

    // Views
    private WebView mWebView;
    // Data
    private FragmentListener mFragmentListener;

    /**
     * Required interface for hosting activities.
     */
    public interface FragmentListener {

        @NonNull
        MYTTourStop getTourStop();

        /**
         * The address the panorama is served on.
         */
        @NonNull
        String getUrl();

        /**
         * True once the server runs and the panorama is unzipped.
         */
        boolean isServerReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.panorama_fragment, container, false);

        mWebView = (WebView) v.findViewById(R.id.panorama_webview);
        // The panorama viewer is a script page; links stay in this view.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }

        // A panorama unzipped on an earlier visit gets no unzip callback, so it loads here.
        if (mFragmentListener.isServerReady()) {
            loadPanorama();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the WebView with the fragment's view; the next onCreateView inflates and
        // configures a new one.
        mWebView.destroy();
    }

    /**
     * Called by the activity once the panorama has been unzipped.
     */
    public void onPanoramaUnzipped() {
        // The null check covers a call from the activity that arrives before onActivityCreated has
        // taken the listener.
        if (mFragmentListener != null && mFragmentListener.isServerReady()) {
            loadPanorama();
        }
    }

    private void loadPanorama() {
        // The address is asked of the listener on every load rather than stored here.
        mWebView.loadUrl(mFragmentListener.getUrl());
    }
}
