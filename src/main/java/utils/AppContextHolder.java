/*
 * The static context stays null until the system calls onCreate, so any code that reads it earlier
 * gets null.
 */
package utils;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps its context for code that has no other.
 */
public class AppContextHolder extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
