package com.alsanix.android;

import com.alsanix.android.core.MYTApplication;
import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The application under Robolectric: does the host's part before MYTApplication.onCreate.
 * Fresco's native loader runs in test mode, and every media data source gets a MediaInfo,
 * standing in for the device's decoder.
 */
public class MYTTestApplication extends MYTApplication {

    public static final int MEDIA_DURATION_MS = 60000;

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0);
            }
        });
        super.onCreate();
    }
}
