/*
 * Forwards every broadcast it receives, whatever its action, to the ConnectionChange callback of
 * the context held in the static mcontext.
 */
package com.lornetec.arabisk.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Nothing here assigns it, so broadcasts are ignored while it is null or not a
     * ConnectionChange.
     */
    public static Context mcontext;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mcontext instanceof ConnectionChange) {
            ((ConnectionChange) mcontext).ConnectionChange();
        }
    }
}
