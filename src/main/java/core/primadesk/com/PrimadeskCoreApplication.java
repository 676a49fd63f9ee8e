package core.primadesk.com;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none of their own (preferences, the
 * database, the network manager).
 */
public class PrimadeskCoreApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
