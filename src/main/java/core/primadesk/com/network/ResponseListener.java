package core.primadesk.com.network;

import android.app.Activity;

/**
 * Receives the result of a request: on the activity's UI thread when one is given, else on the
 * network thread.
 */
public abstract class ResponseListener<T> {

    private final Activity activity;

    public ResponseListener(Activity activity) {
        this.activity = activity;
    }

    public ResponseListener() {
        this(null);
    }

    public abstract void onResponse(NetworkManager.NetworkResult<T> response);

    void deliver(final NetworkManager.NetworkResult<T> response) {
        if (activity == null) {
            onResponse(response);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onResponse(response);
                }
            });
        }
    }
}
