/*
 * Fills each row by reusing or inflating the row layout, then shows artwork from the adapter's
 * MemoryCache. On a miss it fetches the image on a new thread, caches it and posts it back to the
 * ImageView, where the tag check drops it if the row has moved on.
 */
package com.melnetor.mc0bd0316a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Rows of the song history: title, artist and, where the song has an image URL (live mode), its
 * artwork, downloaded off the UI thread. It wraps the caller's list itself.
 */
public class SongHistoryListAdapter extends ArrayAdapter<Song> {
    /**
     * One cache per adapter, written by the download threads; its map is synchronized so their
     * puts don't collide.
     */
    private MemoryCache cache = new MemoryCache();

    public SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        super(context, R.layout.song_history_row, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.song_history_row, parent, false);
        }
        Song song = getItem(position);
        ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
        ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);

        final ImageView image = view.findViewById(R.id.songImage);
        final String url = song.imageUrl;
        // The tag tells a recycled row's late download that it no longer shows this song.
        image.setTag(url);
        Bitmap cached = cache.get(url);
        // Setting the cached bitmap, even null, clears the picture a recycled row still shows from
        // its earlier song.
        image.setImageBitmap(cached);
        // An empty URL hides the image; the URL must not be null, since isEmpty is called on it.
        image.setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE);
        // A stored null bitmap, which decodeStream can return, reads like a miss, so such a URL is
        // downloaded again on every bind.
        if (!url.isEmpty() && cached == null) {
            new Thread() {
                @Override
                public void run() {
                    final Bitmap bitmap;
                    try (InputStream input = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Nothing is cached on a failed read, so the next bind of this row tries
                        // again.
                        return;
                    }
                    // Cached even when the row now shows another song, so a later bind of this URL
                    // finds it.
                    cache.put(url, bitmap);
                    image.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(image.getTag())) image.setImageBitmap(bitmap);
                        }
                    });
                }
            }.start();
        }
        return view;
    }
}
