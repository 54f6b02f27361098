package nz.co.jsalibrary.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Replacement of the jsalibrary helper (no registry serves it). Between startHandling and
 * stopHandling it receives the local broadcasts (LocalBroadcastManager) of its actions and hands
 * each one to its JSABroadcastReceiver. Senders must use LocalBroadcastManager too.
 */
public class JSABroadcastHandler {
    private final Context mContext;
    private final JSABroadcastReceiver mReceiver;
    private final Set<String> mActions = new LinkedHashSet<>();
    private BroadcastReceiver mBroadcastReceiver;

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        mContext = context.getApplicationContext();
        mReceiver = receiver;
    }

    /**
     * Actions added while handling take effect at the next startHandling.
     */
    public void addAction(String action) {
        mActions.add(action);
    }

    public Set<String> getActions() {
        return Collections.unmodifiableSet(mActions);
    }

    public void startHandling() {
        if (mBroadcastReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : mActions) {
            filter.addAction(action);
        }
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReceiver.onReceiveBroadcast(intent.getAction(), intent);
            }
        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, filter);
    }

    public void stopHandling() {
        if (mBroadcastReceiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
    }
}
