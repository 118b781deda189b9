package com.melnetor.mc0bd0316a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Holds the player, the station settings read from the app's resources and the sleep timer, so
 * they outlive the service's commands and the fragments.
 */
public class ConfigSingleton {

    private static ConfigSingleton instance;

    /**
     * True from the moment the stream first plays until playback is stopped. A dropped stream
     * that is being reconnected still counts as playing.
     */
    public volatile boolean isPlaying = false;

    private MediaPlayer mediaPlayer;
    private String streamUrl;
    private String dataUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    private CountDownTimer countDownTimer;
    private long countDownRemains;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        Resources resources = context.getResources();
        streamUrl = resources.getString(R.string.stream_url);
        dataUrl = resources.getString(R.string.data_url);
        logoImage = resources.getString(R.string.logo_url);
        artwork = resources.getString(R.string.artwork);
        live = resources.getBoolean(R.bool.live);
    }

    /**
     * Prepares the stream asynchronously. It starts once prepared, and a failure to connect is
     * reported to the OnConnectionErrorListener.
     */
    public void startMedia() {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isPlaying = true;
                onPlayMediaListener.onPlay();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                return true;
            }
        });
        // A live stream only completes when it drops.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onAudioCutListener.onCompletion();
            }
        });
        try {
            prepareStream();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Reported later, as the player reports its own errors, so the caller's buffering
            // state does not cover it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connectionError();
                }
            });
        }
    }

    /**
     * Prepares the stream again on the same player after a drop. A failure is left to the next
     * try of ReconnectThread. Does nothing once playback has been stopped.
     */
    public void reconnectMedia() {
        MediaPlayer player = mediaPlayer;
        if (player == null) return;
        try {
            player.reset();
            prepareStream();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void prepareStream() throws IOException {
        mediaPlayer.setDataSource(streamUrl);
        mediaPlayer.prepareAsync();
    }

    private void connectionError() {
        releasePlayer();
        onConnectionErrorListener.onError();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
    }

    /**
     * Stops and releases the player, if there is one, and reports the stop.
     */
    public void stopMedia() {
        if (mediaPlayer != null) forceStop();
    }

    /**
     * Reports the stop even when no player is left.
     */
    public void forceStop() {
        releasePlayer();
        onStopMediaListener.onStop();
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    public boolean getMediaPlayerPlaying() {
        MediaPlayer player = mediaPlayer;
        return player != null && player.isPlaying();
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getArtwork() {
        return artwork;
    }

    public boolean getLive() {
        return live;
    }

    /**
     * Replaces any running sleep timer. When the time is up, playback is paused through the
     * PlayerService, started from the given context.
     */
    public void setCountDownTimer(long millis, final Context context) {
        cancelCountDownTimer();
        countDownRemains = millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long l) {
                countDownRemains = l;
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                Intent pauseIntent = new Intent(context, PlayerService.class);
                pauseIntent.setAction(PlayerService.INTENT_PAUSE);
                context.startService(pauseIntent);
            }
        };
        countDownTimer.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
