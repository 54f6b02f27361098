package nz.co.jsalibrary.android.broadcast;

import android.content.Intent;

/**
 * Replacement of the jsalibrary helper (no registry serves it): receives the broadcasts that a
 * JSABroadcastHandler handles.
 */
public interface JSABroadcastReceiver {
    void onReceiveBroadcast(String action, Intent intent);
}
