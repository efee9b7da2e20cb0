/*
 * Callback that ConnectivityReceiver invokes on the stored context whenever it gets a broadcast.
 */
package com.lornetec.arabisk.Activity;

public interface ConnectionChange {
    void ConnectionChange();
}
