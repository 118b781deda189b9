/*
 * Lists recently played tracks. Each resume starts a background thread that fetches the history
 * data, builds Song entries and hands them to the UI thread, where they replace the list the
 * adapter shows. The adapter is bound once to the songs list when the view is created. New data
 * appears by changing that list and calling notifyDataSetChanged.
 */
package com.melnetor.mc0bd0316a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    /**
     * The adapter's backing list, changed only on the UI thread.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * Kept from onAttach for runOnUiThread, since the worker thread cannot touch views itself.
     */
    Activity activity;
    View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Refetches on every resume, so returning to the screen shows current history.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView lvMain = rootView.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        // The server request runs off the main thread, where Android forbids network I/O.
        Thread thread = new Thread() {
            @Override
            public void run() {
                JSONObject data = APIManager.getDataFromServer("History");
                ConfigSingleton configSingleton = ConfigSingleton.getInstance();

                if (data != null) {
                    try {
                        JSONArray tracks = data.getJSONArray("tracks");
                        // Read into a list of its own, which replaces the adapter's list on the UI
                        // thread once every track is read. A null response, a missing key or a bad
                        // track leaves the previous list shown.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject track  = tracks.getJSONObject(i);

                            String artist = "";
                            String title = "";

                            // " - " splits the title into artist, then title, as in the
                            // notification: "Band - Song" gives artist "Band". Without the
                            // separator, the artist is empty.
                            if (track.getString("title").contains(" - ")) {
                                String[] artistTitle = track.getString("title").split(" - ", -1);
                                title = artistTitle[1];
                                artist = artistTitle[0];
                            } else {
                                title = track.getString("title");
                            }

                            // Only a live source gets per-track artwork URLs; otherwise the image
                            // URL stays empty. The large image URL and time are always empty.
                            if (configSingleton.getLive()) {
                                fetched.add(new Song(title, artist, track.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        // change UI from run(..) method on UI thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }
}
