package com.melnetor.mc0bd0316a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's host here, in Robolectric's place of a phone: the README's start command. It opens
 * MainActivity as the launcher does, hands the service and activity starts the app asks for to
 * PlayerService and to a new MainActivity, lets the app's clock run and stands in for the
 * station's stream with Robolectric's media player. Then it carries out the steps given in
 * -Dsteps, separated by ';', and after each prints what a person would see:
 *   tap TITLE          a notification action        body / cancel   the notification's body / cancel button
 *   set PICKER N       a number picker on screen    click TEXT      a button, in the dialog first
 *   wait N             N seconds pass               drop / fail     the stream drops / can no longer be reached
 *   offline / ring     the network goes / a call rings              swipe   the app is swiped from recents
 * Once the app kills its own process, no later step runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioHost {
    private final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    private DataSource stream;
    private ShadowMediaPlayer player;
    ServiceController<PlayerService> service;
    ActivityController<MainActivity> screen;
    private int startId;
    private int shownBroadcasts;

    @Test
    public void run() throws Exception {
        start();
        for (String step : System.getProperty("steps", "").split(";")) {
            // A killed process runs no more steps.
            if (!step.isBlank() && !ShadowProcess.wasKilled(android.os.Process.myPid())) perform(step.trim());
        }
    }

    /** Readies the host, then opens the app from the launcher. */
    void start() throws Exception {
        stream = DataSource.toDataSource(app.getString(R.string.stream_url));
        // A live stream that lasts a day and takes half a second to connect.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(86_400_000, 500));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {PlayerService.BROADCAST_AUDIO_STOP, PlayerService.BROADCAST_AUDIO_PLAY,
                PlayerService.BROADCAST_UPDATE, PlayerService.BROADCAST_AUDIO_BUFFERING}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf(".player.") + 8));
            }
        }, filter);

        perform("launch");
    }

    void perform(String step) throws Exception {
        String[] words = step.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        Notification notification = notification();
        switch (words[0]) {
            case "launch": open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); break;
            case "tap":
                for (Notification.Action action : notification.actions) {
                    if (action.title.toString().equals(argument)) action.actionIntent.send();
                }
                break;
            case "body": notification.contentIntent.send(); break;
            case "cancel":
                // The MediaStyle cancel button sends the quit intent that PlayerService made.
                PendingIntent.getService(app, 0, new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_QUIT),
                        PendingIntent.FLAG_NO_CREATE).send();
                break;
            case "set":
                String[] picker = argument.split(" ");
                ((NumberPicker) screen.get().findViewById(app.getResources().getIdentifier(picker[0], "id", app.getPackageName())))
                        .setValue(Integer.parseInt(picker[1]));
                break;
            case "click":
                Dialog dialog = ShadowDialog.getLatestDialog();
                View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.get().getWindow().getDecorView();
                for (View view : shown(root)) {
                    if (((TextView) view).getText().toString().equals(argument)) {
                        view.performClick();
                        break;
                    }
                }
                break;
            case "wait":
                for (int second = 0; second < Integer.parseInt(argument); second++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    settle();
                }
                break;
            case "drop": player.invokeCompletionListener(); break;
            case "fail": ShadowMediaPlayer.addException(stream, new IOException("the station's stream can't be reached")); break;
            case "offline":
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "ring":
                app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
                break;
            case "swipe": service.get().onTaskRemoved(new Intent()); break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        // The history fetch and the artwork downloads run on plain threads: give them a moment.
        Thread.sleep(200);
        settle();
        show(step);
    }

    /** Runs what is due on the main thread and hands on the starts that the app asked for. */
    private void settle() throws InterruptedException {
        // The poller and ReconnectThread run on looper threads of their own: let them finish what
        // is due.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
            try {
                shadowOf(looper).idle();
            } catch (IllegalStateException e) {
                // A thread that quits its looper meanwhile has nothing left to run; one that died
                // is reported.
                looper.getThread().join(1000);
                if (looper.getThread().isAlive() || ShadowLooper.getAllLoopers().contains(looper)) throw e;
            }
        }
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(PlayerService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            } else if ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
            }
        } while (intent != null);
    }

    private void open(Intent intent) {
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    /** The titles of the notification's buttons, in order. */
    List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) titles.add(action.title.toString());
        return titles;
    }

    String lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void show(String step) {
        System.out.println("== " + step);
        Notification notification = notification();
        if (notification == null) {
            System.out.println("notification: none");
        } else {
            System.out.println("notification: title '" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "', text '" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "', info '" + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)
                    + "', actions " + actions() + ", large icon " + (notification.getLargeIcon() != null));
        }
        System.out.println("service: " + (shadowOf(service.get()).isStoppedBySelf() ? "stopped"
                : shadowOf(service.get()).isForegroundStopped() ? "running" : "in the foreground"));
        MainActivity activity = screen.get();
        System.out.println("screen: " + activity.getSupportFragmentManager().getFragments().get(0).getClass().getSimpleName()
                + " " + texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        System.out.println("broadcasts: " + broadcasts.subList(shownBroadcasts, broadcasts.size()));
        shownBroadcasts = broadcasts.size();
    }

    private List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : shown(root)) {
            if (((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The text views, buttons among them, that a person sees under root. */
    private List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(shown(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }
}
