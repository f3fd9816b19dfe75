/*
 * Synchronized recycler of Intent objects. get hands out a pooled Intent stripped of its extras
 * and component, or a new Intent when the pool is empty. put returns an Intent for later reuse.
 * Only extras and component are reset, so any other state set on a recycled Intent carries over.
 */
package be.belmetor.primetime.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class IntentPool {
    private static final String TAG = "IntentPool";
    /**
     * First in, first out: put appends at the end and get takes index 0.
     */
    private final List<Intent> mIntentPool;

    public IntentPool(int initialSize) {
        mIntentPool = new ArrayList<Intent>(initialSize);
    }

    /**
     * Sets the target component after the reset, so the returned Intent addresses the given
     * service class.
     */
    public synchronized Intent get(Context context, Class<?> serviceClass) {
        Intent intent = get();
        intent.setComponent(new ComponentName(context, serviceClass));
        return intent;
    }

    /**
     * Extras are removed key by key and the component is cleared; a new Intent is created, and
     * logged at debug level, only when the pool is empty.
     */
    public synchronized Intent get() {
        Intent intent;
        if (mIntentPool.size() > 0) {
            intent = mIntentPool.remove(0);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    intent.removeExtra(key);
                }
            }
            intent.setComponent(null);
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Pool enlarged");
            }
            intent = new Intent();
        }
        return intent;
    }

    /**
     * Accepts the Intent as it is; clearing happens on its next get.
     */
    public synchronized void put(Intent intent) {
        mIntentPool.add(intent);
    }
}
