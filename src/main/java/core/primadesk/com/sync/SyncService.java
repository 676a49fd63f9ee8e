package core.primadesk.com.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when AUTOSYNC is on: runs a sync of the favorites.
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SyncManager.getInstance().syncFavorities();
        return START_NOT_STICKY;
    }
}
