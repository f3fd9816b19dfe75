/*
 * Runs a single worker. Other threads hand it intents through put, and it takes them from an
 * unbounded blocking queue and runs processIntent for each on its own thread. quit sets a flag and
 * interrupts the worker. Intents still queued are then dropped, and onServiceThreadEnd is posted
 * to the given handler, so that callback runs on the handler's thread.
 */
package be.belmetor.primetime.service;

import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker thread that hands each queued intent to its processor, one at a time, in the order they
 * were put. After quit, the processor's onServiceThreadEnd runs through the handler.
 */
public class ServiceThread extends Thread {

    public interface IntentProcessor {
        void processIntent(Intent intent);

        void onServiceThreadEnd();
    }

    private final Handler mHandler;
    private final IntentProcessor mProcessor;
    /**
     * Unbounded, so put never blocks the caller.
     */
    private final BlockingQueue<Intent> mQueue = new LinkedBlockingQueue<Intent>();
    /**
     * Volatile, so the worker sees the flag set by quit from another thread.
     */
    private volatile boolean mQuit = false;

    public ServiceThread(String name, Handler handler, IntentProcessor processor) {
        super(name);
        mHandler = handler;
        mProcessor = processor;
    }

    public void put(Intent intent) {
        mQueue.add(intent);
    }

    /**
     * Ends the thread once the intent being processed, if any, is done.
     */
    public void quit() {
        mQuit = true;
        // Wakes a worker blocked in take; the loop then sees mQuit and stops.
        interrupt();
    }

    @Override
    public void run() {
        while (!mQuit) {
            try {
                // take blocks until an intent arrives.
                mProcessor.processIntent(mQueue.take());
            } catch (InterruptedException e) {
                // quit() was called while waiting
            }
        }
        // Posted rather than called directly, so the end callback runs where the handler's looper
        // runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProcessor.onServiceThreadEnd();
            }
        });
    }
}
