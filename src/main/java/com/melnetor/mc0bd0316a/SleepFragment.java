/*
 * Shows a sleep-timer screen where the user picks hours and minutes. ConfigSingleton holds the
 * real timer, and this fragment runs its own CountDownTimer only to display the time left. Each
 * view creation checks ConfigSingleton for a running timer and resumes the display from its
 * remaining time, so leaving and returning keeps the countdown. The Start/Stop button text doubles
 * as the state that decides what a click does.
 */
package com.melnetor.mc0bd0316a;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment{
    /**
     * Display-only timer; null when none has started or after it finishes.
     */
    CountDownTimer countDownTimer;
    ConfigSingleton config;
    View rootView;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);
        // Pickers allow 0 to 23 hours and 0 to 59 minutes without wrapping, so the longest timer
        // is 23 h 59 min.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        // A timer already held by config means one is running, so the pickers hide and the display
        // restarts from what remains.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label is the state: "Stop" shows only while a timer runs.
                if (timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    // Both config's timer and the local display timer are cancelled.
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Milliseconds come from the pickers: 1 h 30 min gives 3,600,000 + 1,800,000 =
                    // 5,400,000. Config gets the same value as the display. With 0 h 0 min, the
                    // display finishes at once and the pickers return.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer((TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue())));
                }
            }
        });
        return rootView;
    }

    private void startTimer(long countDownTime) {
        countDownTimer = new CountDownTimer(countDownTime, 1000) {
            @Override
            public void onTick(long l) {
                // Formats the remaining milliseconds as HH:MM:SS by subtracting whole higher
                // units. For example, 5,399,000 ms is 1 h, 89 - 60 = 29 min and 5,399 - 5,340 = 59
                // s, giving "01:29:59".
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(l),
                        TimeUnit.MILLISECONDS.toMinutes(l) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l)),
                        TimeUnit.MILLISECONDS.toSeconds(l) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));

                sleepTimer.setText(hms);
            }

            @Override
            public void onFinish() {
                // Clearing the field lets onDestroyView skip cancelling a finished timer.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * A confirmation only; OK just closes the dialog.
     */
    public void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * The on-screen countdown ends with its views. config's timer runs on, and the next view
     * resumes from it.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
