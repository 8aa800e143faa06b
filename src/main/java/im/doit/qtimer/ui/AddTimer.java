/*
 * Lets the user build a countdown from three cycling buttons (tens of minutes, minutes, tens of
 * seconds) and pick an alarm sound from a three-page flipper. On save, the timer goes into the
 * first free of four slots in default shared preferences, and QtimerService is asked to start that
 * slot. The digit fields hold the chosen parts, _time holds their sum in seconds, and updateTimeUI
 * draws the digits from them. Sound buttons carry their asset path as the view tag, and tapping
 * one previews it with a MediaPlayer that onStop releases. Swipes move pageIndex between 0 and 2
 * and refresh the page dots.
 */
package im.doit.qtimer.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import im.doit.qtimer.R;
import im.doit.qtimer.service.QtimerService;
import im.doit.qtimer.utils.AnimationControl;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AddTimer extends Activity {

    /**
     * Total countdown in seconds, recomputed from the three parts after each button press. A value
     * of 0 blocks saving.
     */
    private int _time = 0;
    /**
     * Tens of minutes, counted in minutes: 0, 10, ... 90.
     */
    private int _10_min = 0;
    /**
     * Single minutes, 0 to 9.
     */
    private int _min = 0;
    /**
     * Seconds in steps of ten, 0 to 50.
     */
    private int _sec = 0;

    /**
     * Digit images indexed by the digit value 0 to 9.
     */
    int[] timeOnImages = {R.drawable.on_0, R.drawable.on_1, R.drawable.on_2, R.drawable.on_3,
            R.drawable.on_4, R.drawable.on_5, R.drawable.on_6, R.drawable.on_7,
            R.drawable.on_8, R.drawable.on_9};

    /**
     * Asset paths of the alarm sounds. A button's tag is looked up here to find its display name.
     */
    String[] alarms = {
            "ringtone/coo.mp3",
            "ringtone/nightingale.mp3",
            "ringtone/berimbau.mp3",
            "ringtone/chime.mp3",
            "ringtone/flute.mp3",
            "ringtone/harp.mp3",
            "ringtone/marimba.mp3",
            "ringtone/mbira.mp3",
            "ringtone/metal.mp3",
            "ringtone/toll.mp3",
            "ringtone/toilet.mp3"
    };

    /**
     * Sound names, parallel to alarms by index.
     */
    int[] alarmNames = {
            R.string.coo,
            R.string.nightingale,
            R.string.berimbau,
            R.string.chime,
            R.string.flute,
            R.string.harp,
            R.string.marimba,
            R.string.mbira,
            R.string.metal,
            R.string.toll,
            R.string.toilet
    };

    /**
     * Turns raw touches on the flipper into fling callbacks on the listener below.
     */
    GestureDetector gestureDetector = new GestureDetector(new SelfGestureDetectorListener());
    /**
     * Minimum horizontal travel in pixels for a swipe, used by both touch paths. The velocity
     * minimum is checked only in the gesture listener.
     */
    int FLING_MIN_DISTANCE = 100;
    int FLING_MIN_VELOCITY = 200;

    /**
     * Currently shown flipper page, kept within 0 to 2 by the swipe checks.
     */
    int pageIndex = 0;

    /**
     * Asset path of the chosen sound, stored together with the timer on save.
     */
    String ringtone = "ringtone/coo.mp3";

    SoundPool soundPool;
    MediaPlayer mediaPlayer;
    /**
     * Previous and current sound button ids. They are used to move the highlight and to decide
     * whether the preview restarts.
     */
    private int oldSelectedId;
    private int selectedId;
    /**
     * X position recorded at ACTION_DOWN on a sound button and compared at ACTION_UP.
     */
    float oldTouchValue;


    View.OnClickListener ringtoneBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the sound's asset path. It must match an entry of alarms for the name
            // label to change.
            ringtone = (String) v.getTag();

            oldSelectedId = selectedId;
            selectedId = v.getId();
            setSelectedAlarmBg();

            Animation anim = AnimationUtils.loadAnimation(AddTimer.this, R.anim.btn_click);
            v.startAnimation(anim);

            List<String> asList = Arrays.asList(alarms);

            TextView alarmName = (TextView) findViewById(R.id.alarm_name);

            if (asList.contains(ringtone)) {
                int index = asList.indexOf(ringtone);
                // alarmNames is parallel to alarms, so the same index gives the matching name.
                alarmName.setText(alarmNames[index]);
            }

            // A new preview starts unless the same button is tapped again while its sound is still
            // playing. That repeat tap leaves the sound running.
            if (mediaPlayer == null || !mediaPlayer.isPlaying() || selectedId != oldSelectedId) {
                try {
                    AssetManager am = getAssets();
                    AssetFileDescriptor afd;
                    afd = am.openFd(ringtone);
                    // The old player is stopped and released before its reference is replaced.
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();
                    // The descriptor points into the asset package, so the offset and declared
                    // length are passed with it to reach just this sound.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getDeclaredLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Swipes over sound buttons are measured here by the horizontal distance between press
            // and release, with no velocity check.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    oldTouchValue = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    float currentX = event.getX();
                    if (oldTouchValue - currentX > FLING_MIN_DISTANCE
                            && pageIndex < 2) {
                        flingLeft();
                    } else if (currentX - oldTouchValue > FLING_MIN_DISTANCE
                            && pageIndex > 0) {
                        flingRight();
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so a short tap still reaches the click
            // listener.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        // The layout is rebuilt on every start, so listeners, page and sound are reset each time
        // the screen returns; the time is kept and drawn again.
        setContentView(R.layout.add_timer);
        updateTimeUI();

        // Page and sound go back to the first entries. Old and new ids are equal, so no highlight
        // swap happens until a different button is tapped.
        pageIndex = 0;
        ringtone = alarms[0];
        oldSelectedId = R.id.ringtone1;
        selectedId = R.id.ringtone1;

        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);

        View v = flipper.findViewById(R.id.ringtone1);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone2);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone3);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone4);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone5);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone6);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone7);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone8);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone9);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone10);
        v.setOnTouchListener(buttonTouchListener);
        v = flipper.findViewById(R.id.ringtone12);
        v.setOnTouchListener(buttonTouchListener);

        v = flipper.findViewById(R.id.ringtone1);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone2);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone3);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone4);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone5);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone6);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone7);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone8);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone9);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone10);
        v.setOnClickListener(ringtoneBtnClickListener);
        v = flipper.findViewById(R.id.ringtone12);
        v.setOnClickListener(ringtoneBtnClickListener);


        flipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // The detector's onDown returns false, and making the flipper long-clickable lets it keep
        // receiving the rest of a swipe.
        flipper.setLongClickable(true);

        super.onStart();

        ImageView _10_min_btn = (ImageView) findViewById(R.id.add_10_min);
        ImageView _min_btn = (ImageView) findViewById(R.id.add_min);
        ImageView _10_sec_btn = (ImageView) findViewById(R.id.add_sec);
        ImageButton run_btn = (ImageButton) findViewById(R.id.run_btn);

        LinearLayout alarmWrap = (LinearLayout) findViewById(R.id.alarm_wrap);

        // Chinese locales get image variants of the three add buttons, the run button and the
        // alarm box.
        if (isCn()) {
            _10_min_btn.setImageResource(R.drawable.add_timer_10min_cn);
            _min_btn.setImageResource(R.drawable.add_timer_1min_cn);
            _10_sec_btn.setImageResource(R.drawable.add_timer_10sec_cn);

            run_btn.setImageResource(R.drawable.set_run_btn_cn);

            alarmWrap.setBackgroundDrawable(getResources().getDrawable(R.drawable.alarm_box_cn));
        } else {
            _10_min_btn.setImageResource(R.drawable.add_timer_10min);
            _min_btn.setImageResource(R.drawable.add_timer_1min);
            _10_sec_btn.setImageResource(R.drawable.add_timer_10sec);

            run_btn.setImageResource(R.drawable.set_run_btn);

            alarmWrap.setBackgroundDrawable(getResources().getDrawable(R.drawable.alarm_box));
        }
    }

    /**
     * Stops and releases any preview sound when the screen is hidden; the next tap makes a new one.
     */
    @Override
    protected void onStop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onStop();
    }

    public void onAdd10MinClick(View v) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.btn_click);
        v.startAnimation(anim);

        // Cycles 0, 10, ... 90, then wraps to 0 on the next press.
        _10_min += 10;
        if (_10_min > 90) {
            _10_min = 0;
        }
        // Both minute parts are multiplied by 60. For 30, 4 and 20 the sum is 1800 + 240 + 20 =
        // 2060 seconds, and the largest possible total is 5990.
        _time = _10_min * 60 + _min * 60 + _sec;

        updateTimeUI();
    }

    public void onAddMinClick(View v) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.btn_click);
        v.startAnimation(anim);

        // Cycles 0 to 9 and then wraps to 0.
        _min++;
        if (_min > 9) {
            _min = 0;
        }
        _time = _10_min * 60 + _min * 60 + _sec;

        updateTimeUI();
    }

    public void onAddSecClick(View v) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.btn_click);
        v.startAnimation(anim);

        // Cycles 0, 10, ... 50 and then wraps to 0.
        _sec += 10;
        if (_sec > 50) {
            _sec = 0;
        }
        _time = _10_min * 60 + _min * 60 + _sec;

        updateTimeUI();
    }

    public void onSaveClick(View v) {
        // A zero time saves nothing and keeps the screen open.
        if (_time != 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();

            // -1 marks a free slot. Slots are tried in order 1 to 4, the first free one gets the
            // time and sound path, and only that slot's service start is called.
            int time1 = sp.getInt("prefs_timer1", -1);
            int time2 = sp.getInt("prefs_timer2", -1);
            int time3 = sp.getInt("prefs_timer3", -1);
            int time4 = sp.getInt("prefs_timer4", -1);

            if (time1 == -1) {
                editor.putInt("prefs_timer1", _time);
                editor.putString("prefs_timer1_ringtone_uri", ringtone);
                editor.commit();
                QtimerService.startTimer1();
            } else if (time2 == -1) {
                editor.putInt("prefs_timer2", _time);
                editor.putString("prefs_timer2_ringtone_uri", ringtone);
                editor.commit();
                QtimerService.startTimer2();
            } else if (time3 == -1) {
                editor.putInt("prefs_timer3", _time);
                editor.putString("prefs_timer3_ringtone_uri", ringtone);
                editor.commit();
                QtimerService.startTimer3();
            } else if (time4 == -1) {
                editor.putInt("prefs_timer4", _time);
                editor.putString("prefs_timer4_ringtone_uri", ringtone);
                editor.commit();
                QtimerService.startTimer4();
            }
            // Reached whenever the time is nonzero. With all four slots taken, nothing is stored,
            // yet the screen still closes.
            finish();
        }
    }

    /**
     * Splits the parts into four digit images. For 30, 4 and 20 it shows 3, 4, 2, 0, and the last
     * seconds digit is always 0 because seconds move in tens.
     */
    private void updateTimeUI() {
        ImageView iv = null;

        iv = (ImageView) findViewById(R.id.min_ten);
        iv.setImageResource(timeOnImages[_10_min / 10]);

        iv = (ImageView) findViewById(R.id.min_one);
        iv.setImageResource(timeOnImages[_min]);

        iv = (ImageView) findViewById(R.id.sec_ten);
        iv.setImageResource(timeOnImages[_sec / 10]);

        iv = (ImageView) findViewById(R.id.sec_one);
        iv.setImageResource(timeOnImages[_sec % 10]);
    }

    /**
     * Same language test as the about screen: true when the language code equals the string form
     * of Locale.CHINA or Locale.CHINESE.
     */
    private boolean isCn() {
        String locale = Locale.getDefault().getLanguage();

        if (Locale.CHINA.toString().equals(locale) || Locale.CHINESE.toString().equals(locale)) {
            return true;
        }
        return false;
    }

    class SelfGestureDetectorListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            // A left fling needs more than 100 px of travel, a speed above 200 px/s and a next
            // page to exist. A right fling mirrors this and needs a previous page.
            if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY  && pageIndex < 2) {
                flingLeft();
                result = true;
            } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY
                    && pageIndex > 0) {
                flingRight();
                result = true;
            } else {
                result = false;
            }

            return result;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

    }

    /**
     * Highlights the dot that matches pageIndex and clears the other two. An index outside 0 to 2
     * changes nothing.
     */
    private void setSelectedPage() {
        View page1 = findViewById(R.id.page1);
        View page2 = findViewById(R.id.page2);
        View page3 = findViewById(R.id.page3);
        switch (pageIndex) {
            case 0:
                page1.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_selected));
                page2.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_normal));
                page3.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_normal));
                break;
            case 1:
                page1.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_normal));
                page2.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_selected));
                page3.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_normal));
                break;
            case 2:
                page1.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_normal));
                page2.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_normal));
                page3.setBackgroundDrawable(getResources().getDrawable(R.drawable.page_selected));
                break;
        }
    }

    /**
     * Moves the highlight from the old button to the new one only when they differ. A lookup that
     * returns null is skipped.
     */
    private void setSelectedAlarmBg() {
        ImageView selectedIv;
        if (selectedId != oldSelectedId) {
            selectedIv = (ImageView) findViewById(selectedId);
            if (selectedIv != null) {
                selectedIv.setBackgroundDrawable(getResources().getDrawable(R.drawable.alarm_btn_selected_bg));
            }

            ImageView oldSelectedIv = (ImageView) findViewById(oldSelectedId);
            if (oldSelectedIv != null) {
                oldSelectedIv.setBackgroundDrawable(getResources().getDrawable(R.drawable.alarm_btn_bg));
            }
        }
    }

    /**
     * Shows the next page sliding in from the right, then raises pageIndex. Callers check
     * pageIndex < 2 before calling.
     */
    private void flingLeft() {
        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setInAnimation(AnimationControl.inFromRightAnimation());
        flipper.setOutAnimation(AnimationControl.outToLeftAnimation());
        flipper.showNext();
        pageIndex++;
        setSelectedPage();
    }

    /**
     * Shows the previous page sliding in from the left, then lowers pageIndex. Callers check
     * pageIndex > 0 before calling.
     */
    private void flingRight() {
        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setInAnimation(AnimationControl.inFromLeftAnimation());
        flipper.setOutAnimation(AnimationControl.outToRightAnimation());
        flipper.showPrevious();
        pageIndex--;
        setSelectedPage();
    }
}
