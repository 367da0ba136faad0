/*
 * Runs a sleep timer that pauses the radio after a chosen number of minutes. setTimer turns the
 * dialog choice into an absolute stop time, stores it under "timer"/"stopTime", schedules an exact
 * alarm to TimerReceiver, and starts an on-screen countdown. onViewCreated rebuilds the countdown
 * from the stored time whenever the view is recreated, or calls stopTimer once that time has
 * passed. stopTimer cancels the alarm, clears the stored time and resets the buttons. The two
 * action texts swap visibility, so exactly one of "set" or "stop" is shown.
 */
package com.allavio.radio.fragment;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.orhanobut.logger.Logger;
import com.allavio.radio.Prt;
import com.allavio.radio.R;
import com.allavio.radio.activity.MainActivity;
import com.allavio.radio.receiver.TimerReceiver;

public class TimerSettingFragment extends BaseFragment {

	static final String TAG = TimerSettingFragment.class.getSimpleName();

    private AQuery aq;

    /**
     * Holds the only persistent timer state, the absolute stop time in epoch milliseconds.
     */
    private SharedPreferences timerPref;
    /**
     * Minutes picked in the dialog. It is reset to 0 each time the dialog opens, and 0 means OK
     * does nothing.
     */
    private int mTimerMin;
    /**
     * Countdown for the current view only. It is cancelled in stopTimer and in onDestroyView.
     */
    private CountDownTimer mCounterTimer;

    public Fragment newInstance() {
        TimerSettingFragment fragment = new TimerSettingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        setHasOptionsMenu(true);
        Bundle args = getArguments();

        timerPref = getActivity().getSharedPreferences("timer", getActivity().MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timer_setting, container, false);
        aq = new AQuery(view);

        // 設定action
        aq.id(R.id.text_setting).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimerSettingDialog();
            }
        });
        // The stop entry starts hidden, and onViewCreated shows it only if a stored stop time is
        // still in the future.
        aq.id(R.id.text_setting_stop).gone().clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimer();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long stopTime = timerPref.getLong("stopTime", 0);
        // For example, a stop time 90 seconds away restarts the countdown at 90000 ms. A missing
        // key reads as 0, which is in the past, so stopTimer runs.
        if (stopTime > System.currentTimeMillis() ){
            startTimer(stopTime - System.currentTimeMillis());
        }else {
            stopTimer();
        }
    }

    // timer setting dialog
    private void showTimerSettingDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_timer_setting);
        // The dialog window is sized from dimension resources so that the layout does not wrap its
        // content.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width_medium);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_height_medium);
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);

        // init radio button
        RadioGroup radioGrp = (RadioGroup) dialog.findViewById(R.id.radioGroup);
        radioGrp.check(0);
        // Nothing is checked, so no duration is chosen yet.
        mTimerMin = 0;
        radioGrp
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup rdGroup, int checkedId) {
                        // Maps each radio id to a minute count. An unknown id leaves the previous
                        // value in place.
                        switch (checkedId) {
                            case R.id.min_15:
                                mTimerMin = 15;
                                break;
                            case R.id.min_30:
                                mTimerMin = 30;
                                break;
                            case R.id.min_45:
                                mTimerMin = 45;
                                break;
                            case R.id.min_60:
                                mTimerMin = 60;
                                break;
                            case R.id.min_90:
                                mTimerMin = 90;
                                break;
                            case R.id.min_120:
                                mTimerMin = 120;
                                break;
                            default:
                                break;
                        }
                    }
                });

        // button ok
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing OK with nothing chosen just closes the dialog, without scheduling
                // anything.
                if (mTimerMin > 0) {
                    setTimer();
                }
                dialog.dismiss();
            }
        });

        // button cancel
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // start setting timer
    private void setTimer() {
        // The product is computed in int. The largest choice, 120 × 60 × 1000 = 7,200,000, fits;
        // 90 minutes, for example, gives 5,400,000 ms.
        long stopTime = System.currentTimeMillis() + mTimerMin * 60 * 1000;

        // Stored before scheduling so that a recreated view can resume the countdown from the same
        // absolute time.
        timerPref.edit().putLong("stopTime", stopTime).apply();

        Intent intent = new Intent(getActivity().getBaseContext(), TimerReceiver.class);
        // The receiver class and request code Prt.TIMER_ID must match those in stopTimer so that
        // AlarmManager.cancel finds this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getBaseContext(), Prt.TIMER_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even if the device is asleep, independently of the
        // on-screen countdown.
        am.setExact(AlarmManager.RTC_WAKEUP,
                stopTime,
                pendingIntent);
        startTimer(mTimerMin * 60 * 1000);    //單位是1/1000秒)*60 = 1分鐘。
    }

    // start counting timer
    private void startTimer(long millisInFuture) {
        // Swaps the actions: only "stop" is reachable while the countdown runs.
        aq.id(R.id.text_setting_stop).visible();
        aq.id(R.id.text_setting).gone();

        // Ticks once per second. The displayed time comes from millisUntilFinished, so it stays
        // accurate even if ticks are delayed.
        mCounterTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;

                // For example, 3,725,000 ms gives 3725 s, which is 1 hour, leaving 125 s, then 2
                // minutes and 5 seconds, shown as "1:02:05".
                long hours = seconds / (60 * 60);
                long tempMint = (seconds - (hours * 60 * 60));
                long minutes = tempMint / 60;
                seconds = tempMint - (minutes * 60);

                String time = String.format("%d:%02d:%02d", hours, minutes, seconds);

                aq.id(R.id.text_timer_number).text(time);
            }

            // The UI reset and the radio pause happen only while this fragment is visible.
            // Otherwise the countdown ends silently.
            @Override
            public void onFinish() {
                //若是還在這個fragment就直接停止
                if (isVisible()) {
                    aq.id(R.id.text_timer_number).text("0:00:00");
                    aq.id(R.id.text_setting_stop).gone();
                    aq.id(R.id.text_setting).visible();
                    ((MainActivity) getActivity()).pauseRadio();
                }
            }
        }.start();
    }

    /**
     * Formats milliseconds as minutes:seconds, with seconds padded to two digits and minutes
     * unbounded. For example, 125000 gives "2:05" and 3,600,000 gives "60:00".
     */
    public static String getTimeFromInt(int time) {
        // Zero or negative input returns "0:00" before any division.
        if (time <= 0) {
            return "0:00";
        }
        String timeInText = "";
        // Integer division drops leftover milliseconds, so 1999 ms shows as "0:01".
        int tempTime = time / 1000;
        int min = tempTime / 60;
        int sec = tempTime % 60;
        timeInText += String.valueOf(min) + ":";
        if (sec < 10) {
            timeInText += (sec >= 10) ? String.valueOf(sec) : "0" + String.valueOf(sec);
        } else {
            timeInText += String.valueOf(sec);
        }

        return timeInText;
    }

    /**
     * Also called from onViewCreated when the stored time has passed, so it must handle having no
     * scheduled alarm and a null countdown.
     */
    private void stopTimer() {
        AlarmManager am = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
        Intent intent = new Intent(getActivity().getBaseContext(), TimerReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getBaseContext(), Prt.TIMER_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pendingIntent);

        // Removing the key makes later reads return 0, which onViewCreated treats as having no
        // timer.
        timerPref.edit().remove("stopTime").apply();
        if (mCounterTimer != null) {
            mCounterTimer.cancel();
        }
        aq.id(R.id.text_timer_number).text("0:00:00");
        aq.id(R.id.text_setting_stop).gone();
        aq.id(R.id.text_setting).visible();
    }

    @Override
    public void onDestroyView() {
        // The countdown belongs to this view. onViewCreated starts it again from the stored stop
        // time.
        if (mCounterTimer != null) {
            mCounterTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Sets a fixed action bar title and leaves the drawer indicator unchanged.
        super.onResume();
        ((MainActivity) getActivity()).setActionBar("預約關閉");

    }
}
