/*
 * Chains a crash-recording default exception handler in front of any existing one, then installs
 * FocusIndicator for the app.
 */
package com.rennozo.five;

import android.app.Application;

public final class FiveApplication extends Application {
    @Override public void onCreate(){
        super.onCreate();
        Thread.UncaughtExceptionHandler previous=Thread.getDefaultUncaughtExceptionHandler();
        // Record the crash, then hand it on to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread,error)->{
            // A failure while recording is swallowed so the previous handler still runs.
            try{SupportReports.record(this,SupportReports.crash(error));}catch(Throwable ignored){}
            if(previous!=null)previous.uncaughtException(thread,error);
        });
        FocusIndicator.install(this);
    }
}
