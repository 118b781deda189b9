/*
 * Robolectric tests that serve the station on a loopback HTTP server on port 8090 and drive the
 * app through RadioHost, checking the playback notification and the history list. Each test fills
 * the documents map by path. The server's handler records every requested path, so a test can tell
 * which images the app fetched. serve runs before each test and stop after it.
 */
package com.melnetor.mc0bd0316a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Now playing and song history, read from a station served here on the port the settings name:
 * the documents each test puts, and the placeholder image for any other path.
 */
@RunWith(RobolectricTestRunner.class)
public class StationDataTest {
    private final RadioHost host = new RadioHost();
    /**
     * Written by the test thread and read by the server's handler thread, hence the concurrent
     * map.
     */
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    /**
     * Synchronized for the same reason: the handler appends while the test reads with contains.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer station;

    @Before
    public void serve() throws Exception {
        ConfigSingleton.resetInstance();
        byte[] image = Files.readAllBytes(Paths.get("stubs/station.png"));
        // Bound to loopback only; a backlog of 0 leaves the queue length to the system default.
        station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8090), 0);
        station.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            // Any path without a document, such as /large.png or /logo.png, gets the placeholder
            // PNG bytes, so every artwork request succeeds.
            byte[] body = documents.containsKey(path) ? documents.get(path).getBytes("UTF-8") : image;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        station.start();
    }

    @After
    public void stop() {
        // A delay of 0 closes at once, freeing port 8090 for the next test's serve.
        station.stop(0);
    }

    private void nowPlaying(String title) {
        // The title is pasted into the JSON unescaped, so callers pass titles without quotes or
        // backslashes.
        documents.put("/NowPlaying", "{\"current_track\": {\"title\": \"" + title + "\", \"artwork_url_large\": \"http://localhost:8090/large.png\"}}");
    }

    private CharSequence shown(String extra) {
        return host.notification().extras.getCharSequence(extra);
    }

    @Test
    public void pollerSplitsTheTitleAndShowsTheArtworkWhilePlayingAndTheLogoOtherwise() throws Exception {
        // Traced through the asserts below, "A - B - C" shows B as the title and A as the text; C
        // appears in neither.
        nowPlaying("A - B - C");
        host.start();
        host.perform("tap Play");
        host.perform("wait 6");
        assertEquals("B", shown(Notification.EXTRA_TITLE));
        assertEquals("A", shown(Notification.EXTRA_TEXT));
        assertNotNull(host.notification().getLargeIcon());
        assertTrue(requested.contains("/large.png"));
        assertFalse(requested.contains("/logo.png"));
        assertEquals("broadcast.update", host.lastBroadcast());

        nowPlaying("Jingle");
        host.perform("wait 5");
        assertEquals("Jingle", shown(Notification.EXTRA_TITLE));
        assertEquals("", shown(Notification.EXTRA_TEXT));

        nowPlaying("Artist - ");
        host.perform("wait 5");
        // With nothing after the separator, the title is empty and the artist is "Artist".
        assertEquals("", shown(Notification.EXTRA_TITLE));
        assertEquals("Artist", shown(Notification.EXTRA_TEXT));

        host.perform("tap Pause");
        host.perform("wait 5");
        assertEquals("", shown(Notification.EXTRA_TITLE));
        assertEquals("", shown(Notification.EXTRA_TEXT));
        // Once paused, the logo is requested in place of the track's artwork.
        assertTrue(requested.contains("/logo.png"));
    }

    @Test
    public void historyIsFetchedOnEveryResumeAndKeptWhenTheStationIsGone() throws Exception {
        documents.put("/History", "{\"tracks\": [{\"title\": \"A - B\", \"artwork_url\": \"http://localhost:8090/a.png\"}]}");
        host.start();
        ListView list = host.screen.get().findViewById(R.id.lvMain);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("B", ((TextView) list.getChildAt(0).findViewById(R.id.songTitle)).getText().toString());
        assertEquals("A", ((TextView) list.getChildAt(0).findViewById(R.id.songArtist)).getText().toString());
        assertEquals("http://localhost:8090/a.png", ((Song) list.getAdapter().getItem(0)).imageUrl);
        assertTrue(requested.contains("/a.png"));

        documents.put("/History", "{\"tracks\": [{\"title\": \"Jingle\", \"artwork_url\": \"http://localhost:8090/j.png\"},"
                + " {\"title\": \"A - B\", \"artwork_url\": \"http://localhost:8090/a.png\"}]}");
        // The history is fetched again on each resume, not only on first start.
        host.screen.pause().resume();
        // The fetched list reaches the adapter on the UI thread only.
        Thread.sleep(500);
        assertEquals(1, list.getAdapter().getCount());
        // Running the app's waiting work lets the posted list reach the adapter.
        host.perform("wait 1");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Jingle", ((Song) list.getAdapter().getItem(0)).title);
        // A bare title gives an empty artist rather than null.
        assertEquals("", ((Song) list.getAdapter().getItem(0)).artist);

        // With the server gone, the resume's fetch fails and the two songs already shown stay in
        // the list.
        station.stop(0);
        host.screen.pause().resume();
        host.perform("wait 1");
        assertEquals(2, list.getAdapter().getCount());
    }
}
