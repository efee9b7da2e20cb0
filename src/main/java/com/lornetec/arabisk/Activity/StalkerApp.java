/*
 * Application class that supplies the HTTP data source factory VodPlayExo's player fetches media
 * through; every call builds a fresh default factory.
 */
package com.lornetec.arabisk.Activity;

import android.app.Application;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public class StalkerApp extends Application {

    public DataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory();
    }
}
