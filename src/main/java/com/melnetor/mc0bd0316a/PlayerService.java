/*
 * Runs audio playback as a started foreground service whose single media notification mirrors the
 * player. Commands arrive as intent actions in onStartCommand. The start action puts up the
 * notification, launches a looper thread that polls the now-playing data every five seconds, and
 * installs ConfigSingleton listeners. Those listeners swap the notification's Play/Pause button,
 * send local broadcasts and set the media session's state. The one shared notification builder is
 * edited only from synchronized methods. Quitting, or removing the task, stops media, ends the
 * poll thread and unregisters the network and phone receivers.
 */
package com.melnetor.mc0bd0316a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * Shared playback state and controls, fetched in onCreate; every handler here assumes onCreate
     * has already run.
     */
    private ConfigSingleton configSingleton;

    /**
     * Action on the intent that opens MainActivity from the notification body.
     */
    public static final String ACTION_MAIN = "com.melnetor.mc0bd0316a.player.action.main";
    /**
     * Start, play, pause and quit are the actions onStartCommand handles.
     */
    public static final String INTENT_START = "com.melnetor.mc0bd0316a.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.mc0bd0316a.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.mc0bd0316a.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.mc0bd0316a.player.intent.quit";
    /**
     * History and alarm are actions for MainActivity, sent from the notification's outer buttons
     * rather than handled by this service.
     */
    public static final String INTENT_HISTORY = "com.melnetor.mc0bd0316a.player.intent.history";
    public static final String INTENT_ALARM = "com.melnetor.mc0bd0316a.player.intent.alarm";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process see them.
     * Stop, play and buffering follow playback changes, and update follows each now-playing
     * refresh.
     */
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.mc0bd0316a.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.mc0bd0316a.player.broadcast.audio.play";
    public static final String BROADCAST_UPDATE = "com.melnetor.mc0bd0316a.player.broadcast.update";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.mc0bd0316a.player.broadcast.audio.buffering";

    /**
     * startForeground and every notify call use this one ID, so each update replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * The only notification builder, edited in place. Title, text and icon set by one call survive
     * a later button swap, and the reverse also holds.
     */
    private NotificationCompat.Builder builder;
    /**
     * Built once in onCreate and reused in every action set.
     */
    private PendingIntent historyIntent;
    private PendingIntent alarmIntent;
    private NotificationManager notificationManager;
    private MediaSessionCompat mSession;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    /**
     * Bitmaps keyed by source URL, so artwork or the logo is downloaded once and reused on later
     * ticks.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * The now-playing poll thread; interrupting it ends its loop after the current tick.
     */
    private Thread thread = null;

    /**
     * Returns null, so clients cannot bind and instead drive the service with start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed: playback stops and the notification is removed
        // before the process is ended below.
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if (thread != null) thread.interrupt();
        // The quit action may already have unregistered these receivers, and unregisterReceiver
        // throws for one that is not registered, so failures are only logged.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        configSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        //kill its own process in case it doesn't kill it self...
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        // Connectivity and phone-state receivers stay registered for the service's life, until
        // quit or task removal unregisters them.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        configSingleton = ConfigSingleton.getInstance();

        //notification intent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every PendingIntent here uses request code 0. They stay distinct because their intents
        // differ in action or target, and PendingIntent matching compares those.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        //quit intent
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //alarm intent
        Intent alarmNotificationIntent = new Intent(this, MainActivity.class);
        alarmNotificationIntent.setAction(INTENT_ALARM);
        alarmNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, alarmNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //history intent
        Intent historyNotificationIntent = new Intent(this, MainActivity.class);
        historyNotificationIntent.setAction(INTENT_HISTORY);
        historyNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, historyNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from Android O, and the ID must match the one given to the builder
        // below. Low importance means the notification posts without sound even though it is
        // refreshed every five seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the Notification channel
            NotificationChannel channel = new NotificationChannel("media_playback_channel",
                    "Playback Notification",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            // Public visibility lets the track text show on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        // Starts with empty text and "Stopped", ongoing and not auto-cancelled. Compact-view
        // indices 0 to 2 pick the three buttons each get*Notification method adds, in the order
        // Alarm, Play or Pause, History. The cancel button sends the quit action.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true).setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2) //0-2 notification buttons
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);
        super.onCreate();
    }

    /**
     * Resets the buttons to Alarm, Play, History and marks the state stopped. mActions is cleared
     * first because addAction appends, so each call would otherwise add three more buttons.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same buttons as the stopped state, so Play stays offered while the stream connects; only the
     * content info changes, to a bold "Buffering...".
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Used once playback starts: the middle button becomes Pause, which sends the pause action
     * back to this service.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pausePendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only title, text and large icon, keeping the current buttons and content info. Being
     * private, it is reached only through the synchronized updateNowPlaying.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String text, Bitmap bitmap) {
        return builder.setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(bitmap);
    }

    /**
     * Called from the poll thread. It is synchronized with the button-swapping methods, so its
     * edits and build cannot interleave with their edits.
     */
    private synchronized void updateNowPlaying(String title, String text, Bitmap bitmap) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, text, bitmap).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as in a sticky restart, or one without an action does nothing. Each check
        // below is independent, and START_STICKY asks the system to recreate the service if it is
        // killed.
        if (intent != null && intent.getAction() != null) {
            configSingleton.setParentContext(getBaseContext());
            // ConfigSingleton's play, stop, error and cut events reach the notification, session
            // and local receivers only after this action has installed the listeners.
            if (intent.getAction().equals(INTENT_START)) {
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }
            if (intent.getAction().equals(INTENT_PLAY)) {
                // Shows buffering at once, before startMedia; the Pause button and the playing
                // state follow only when ConfigSingleton fires onPlay.
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }
            if (intent.getAction().equals(INTENT_PAUSE)) {
                // The notification and session update come back through the stop listener rather
                // than here.
                configSingleton.stopMedia();
            }
            if (intent.getAction().equals(INTENT_QUIT)) {
                // Same teardown as onTaskRemoved except for killing the process. The session is
                // released here, so it no longer receives media buttons.
                configSingleton.stopMedia();
                if (thread != null) thread.interrupt();
                unregisterReceiver(networkStateReceiver);
                unregisterReceiver(phoneStateReceiver);
                mSession.release();
                stopForeground(true);
                stopSelf();
            }
        }
        return START_STICKY;
    }

    /**
     * Registers the four ConfigSingleton callbacks. One PlaybackState.Builder is shared by them,
     * and each callback overwrites its state with position 0 and speed 0.
     */
    private void bindAudioEvents() {
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // false leaves foreground state but keeps the notification, so the stopped version
                // with its Play button stays up.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        // A connection error shows Play again and leaves foreground. It sends no broadcast and
        // leaves the session state as it was.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        // When the stream cuts out, receivers are told it is buffering, and a ReconnectThread
        // retries in the background.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * Polls every five seconds, with the first tick five seconds after start. Looper.prepare gives
     * this thread its own queue, so the Handler's posts run here. That keeps the network fetch and
     * image downloads off the main thread, where Android forbids network I/O.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once interrupted by onTaskRemoved or the quit action, the thread ends
                        // without another tick, so no notification follows the stop.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        // While playing, the now-playing data supplies title and artist. A null
                        // response or a JSON error skips this tick's update, but the loop goes on.
                        if (configSingleton.isPlaying) {
                            JSONObject data = APIManager.getDataFromServer("NowPlaying");

                            if (data != null) {
                                try {
                                    JSONObject currentTrack = data.getJSONObject("current_track");
                                    String artist = "";
                                    String title = "";

                                    // Splits on " - " into artist, then title: "Band - Song" gives
                                    // artist "Band" and title "Song". Only the first two pieces
                                    // are used, and without the separator the artist stays empty.
                                    if (currentTrack.getString("title").contains(" - ")) {
                                        String[] artistTitle = currentTrack.getString("title").split(" - ", -1);
                                        title = artistTitle[1];
                                        artist = artistTitle[0];
                                    } else {
                                        title = currentTrack.getString("title");
                                    }

                                    // Track artwork is used only for a live source whose artwork
                                    // setting is neither null nor "none"; otherwise the logo from
                                    // ConfigSingleton is shown.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none") ) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While stopped, each tick blanks title and artist and shows the logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // An interrupt that came during this tick ends the thread here.
                        if (!thread.isInterrupted()) {
                            h.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Returns the cached bitmap for this URL, or downloads, decodes and caches it. Any
     * IOException, including a malformed URL, yields null, which leaves the notification without a
     * large icon.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Bitmap b = cache.get(src);
            if (b != null) {
                return b;
            } else {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                cache.put(src, myBitmap);
                return myBitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
