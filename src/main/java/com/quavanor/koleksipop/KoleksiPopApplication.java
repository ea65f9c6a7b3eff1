package com.quavanor.koleksipop;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that take none: the network check and the audio
 * cache's directory.
 */
public class KoleksiPopApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until this runs; callers of getContext must not run before the application is
        // created.
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
