package com.melnetor.mc0bd0316a;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The one screen. It shows the sleep timer when opened with INTENT_ALARM and the song history
 * otherwise. Opened from the launcher, it starts the PlayerService.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());
        // A recreated activity keeps its fragment, and the service is already running.
        if (savedInstanceState != null) return;

        String action = getIntent().getAction();
        if (Intent.ACTION_MAIN.equals(action)) {
            Intent startIntent = new Intent(this, PlayerService.class);
            startIntent.setAction(PlayerService.INTENT_START);
            startService(startIntent);
        }
        Fragment fragment = PlayerService.INTENT_ALARM.equals(action) ? new SleepFragment() : new SongHistoryContentFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
