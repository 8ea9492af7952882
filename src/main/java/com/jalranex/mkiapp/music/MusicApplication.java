package com.jalranex.mkiapp.music;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the code that is given none (NetworkUtils, AudioCacheMap).
 */
public class MusicApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
