/*
 * Robolectric tests that drive the app only through RadioHost steps, then check the notification's
 * info text and buttons, the local broadcasts the host recorded, the service's foreground and stop
 * state, and ConfigSingleton. Each test begins from a fresh singleton, so no player or timer
 * carries over from an earlier test. The helpers read the notification's info line, look for a
 * live ReconnectThread among the JVM's threads, and ask the shadow application whether any
 * receiver still listens for connectivity changes.
 */
package com.melnetor.mc0bd0316a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs of the player, run through RadioHost as the README's start command runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final RadioHost host = new RadioHost();

    @Before
    public void start() throws Exception {
        // Must run before start, because launching hands the resources to whichever instance
        // getInstance returns.
        ConfigSingleton.resetInstance();
        host.start();
    }

    private String info() {
        return String.valueOf(host.notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    private boolean reconnecting() {
        // getAllStackTraces lists only live threads, so a ReconnectThread that has ended no longer
        // counts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ReconnectThread) return true;
        }
        return false;
    }

    private boolean networkReceiverRegistered() {
        return !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty();
    }

    private void play() throws Exception {
        // The shadow stream takes 500 ms to prepare, so one second of waiting is enough for it to
        // start.
        host.perform("tap Play");
        host.perform("wait 1");
        assertEquals("Now Playing", info());
    }

    @Test
    public void launcherStartsTheServiceInTheForegroundAndTheBodyOpensTheMainScreen() throws Exception {
        // The same id that RadioHost.notification looks up, so the notification under test is the
        // foreground one.
        assertEquals(1337, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());
        assertEquals("Stopped", info());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), host.actions());

        host.perform("body");
        assertEquals(PlayerService.ACTION_MAIN, host.screen.get().getIntent().getAction());
        assertTrue(host.screen.get().getSupportFragmentManager().getFragments().get(0) instanceof SongHistoryContentFragment);
    }

    @Test
    public void playBuffersThenPlaysAndPauseStops() throws Exception {
        host.perform("tap Play");
        assertEquals("Buffering...", info());
        assertEquals("broadcast.audio.buffering", host.lastBroadcast());
        host.perform("wait 1");
        assertEquals(Arrays.asList("Alarm", "Pause", "Song History"), host.actions());
        assertEquals("broadcast.audio.play", host.lastBroadcast());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        host.perform("tap Pause");
        assertEquals("Stopped", info());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), host.actions());
        assertEquals("broadcast.audio.stop", host.lastBroadcast());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void cancelButtonStopsTheStreamAndTheService() throws Exception {
        play();
        // Sends the quit PendingIntent that the service made; the service stopping itself is what
        // isStoppedBySelf checks.
        host.perform("cancel");
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // The stopped service leaves nothing behind: no poll puts the notification back.
        host.perform("wait 6");
        assertNull(host.notification());
        assertFalse(networkReceiverRegistered());
    }

    @Test
    public void connectionErrorShowsStopped() throws Exception {
        // startMedia posts this failure to the main looper, and the step's settle runs it, so no
        // wait is needed before info reads Stopped.
        host.perform("fail");
        host.perform("tap Play");
        assertEquals("Stopped", info());
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), host.actions());
    }

    @Test
    public void droppedStreamReconnectsAndTheRetriesEnd() throws Exception {
        play();
        host.perform("drop");
        assertEquals("broadcast.audio.buffering", host.lastBroadcast());
        host.perform("wait 6");
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // Once it plays again no later try reconnects or stops it.
        host.perform("wait 30");
        assertEquals("Now Playing", info());
        // One play broadcast from the first start and one from the reconnected stream; a third
        // would mean a later try started it again.
        assertEquals(2, Collections.frequency(host.broadcasts, "broadcast.audio.play"));
        assertFalse(reconnecting());
    }

    @Test
    public void reconnectGivesUpAfterFiveFailedTries() throws Exception {
        play();
        host.perform("fail");
        host.perform("drop");
        // A stream being reconnected still counts as playing, so the notification keeps Now
        // Playing through 29 seconds of failed tries; the giving up must land in the thirtieth.
        host.perform("wait 29");
        assertEquals("Now Playing", info());
        host.perform("wait 1");
        assertEquals("Stopped", info());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("broadcast.audio.stop", host.lastBroadcast());
        assertFalse(reconnecting());
    }

    @Test
    public void sleepTimerCountsDownResumesOnReopenAndStopsPlayback() throws Exception {
        play();
        host.perform("tap Alarm");
        host.perform("set minutePicker 1");
        host.perform("click Start");
        assertEquals("Sleep Timer Set", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        host.perform("click OK");
        host.perform("wait 2");
        TextView countdown = host.screen.get().findViewById(R.id.sleepTimerView);
        // Two seconds into a one-minute timer the view reads 57, so this pins how the fragment
        // rounds the remaining time.
        assertEquals("00:00:57", countdown.getText().toString());

        host.perform("click Stop");
        // Stop cancels through ConfigSingleton, which nulls the timer field.
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        host.perform("set minutePicker 1");
        host.perform("click Start");
        host.perform("click OK");
        // The timer lives in ConfigSingleton rather than the fragment, so it keeps running across
        // screens: after 11 seconds in all, the reopened screen reads 48, with the same one-second
        // offset as before.
        host.perform("tap Song History");
        host.perform("wait 10");
        host.perform("tap Alarm");
        assertEquals("Stop", ((Button) host.screen.get().findViewById(R.id.sleepTimerBtn)).getText().toString());
        host.perform("wait 1");
        assertEquals("00:00:48", ((TextView) host.screen.get().findViewById(R.id.sleepTimerView)).getText().toString());
        assertEquals("Now Playing", info());

        // 10, 1 and 49 seconds make the full minute; onFinish sends INTENT_PAUSE to PlayerService
        // and clears the timer field.
        host.perform("wait 49");
        assertEquals("Stopped", info());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void swipingAwayRemovesTheNotificationAndResetsTheConfig() throws Exception {
        ConfigSingleton config = ConfigSingleton.getInstance();
        play();
        host.perform("swipe");
        assertNull(host.notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertFalse(config.getMediaPlayerPlaying());
        // A different instance shows the swipe dropped the singleton, so getInstance built a new
        // one.
        assertNotSame(config, ConfigSingleton.getInstance());
        assertFalse(networkReceiverRegistered());
    }

    private void assertStopsPlaybackOnlyWhilePlaying(String interruption) throws Exception {
        host.perform(interruption);
        // Before play, isPlaying is false, so neither receiver acts and no broadcast at all is
        // recorded.
        assertTrue(host.broadcasts.isEmpty());
        play();
        host.perform(interruption);
        assertEquals("Stopped", info());
        assertEquals("broadcast.audio.stop", host.lastBroadcast());
    }

    @Test
    public void networkLossStopsPlaybackOnlyWhilePlaying() throws Exception {
        assertStopsPlaybackOnlyWhilePlaying("offline");
    }

    @Test
    public void ringingCallStopsPlaybackOnlyWhilePlaying() throws Exception {
        assertStopsPlaybackOnlyWhilePlaying("ring");
    }
}
