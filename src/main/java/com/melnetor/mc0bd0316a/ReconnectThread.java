/*
 * Retries the media connection on its own looper thread after playback cuts out, and fully stops
 * playback if it never resumes.
 */
package com.melnetor.mc0bd0316a;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton configSingleton) {
        this.config = configSingleton;
    }

    @Override
    public void run() {
        Looper.prepare();
        // A one-element array lets the anonymous Runnable change the counter, since captured
        // locals must be effectively final.
        final int[] timesTried = {0};
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Playback coming back marks this thread interrupted, which ends the retries
                // below; the Handler runs on this thread, so the flag is its own.
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }
                // Five reconnect attempts run at 5, 10, 15, 20 and 25 s. If still not playing at
                // 30 s, playback is stopped. Either way the thread interrupts itself and ends.
                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);
        Looper.loop();
    }
}
