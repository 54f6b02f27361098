package nz.co.jsalibrary.android.media;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Replacement of the jsalibrary helper (no registry serves it): plays short sound files once.
 * Each started sound gets its own MediaPlayer, owned by its SoundToken and released when the sound
 * ends or is stopped, so any box can stop any token.
 */
public class JSASoundBox {

    public JSASoundBox() {
    }

    public SoundToken start(File file) throws IOException {
        final SoundToken token = new SoundToken(new MediaPlayer());
        try {
            token.mMediaPlayer.setDataSource(file.getPath());
            token.mMediaPlayer.prepare();
        } catch (IOException e) {
            token.release();
            throw e;
        }
        token.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                token.release();
            }
        });
        token.mMediaPlayer.start();
        return token;
    }

    /**
     * Stops the token's sound; does nothing if it has already ended.
     */
    public void stop(SoundToken token) {
        token.release();
    }

    public static class SoundToken {
        private MediaPlayer mMediaPlayer;

        private SoundToken(MediaPlayer mediaPlayer) {
            mMediaPlayer = mediaPlayer;
        }

        private void release() {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }
}
