/*
 * Keeps one vibrator, media player, animation and layout reference for each of four numbered
 * timers, for as long as the application object lives. Any component that can reach the
 * Application object can share them. It holds no logic: each field is read and written only
 * through its own getter and setter. A read before the matching set returns null.
 */
package im.doit.qtimer.ui;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class QtimerApp extends Application {
    
    /**
     * Per-timer vibrators, numbered 1 to 4.
     */
    private Vibrator timer1Vibrator;
    private Vibrator timer2Vibrator;
    private Vibrator timer3Vibrator;
    private Vibrator timer4Vibrator;
    
    /**
     * Per-timer media players. The setter only stores the reference, so stopping and releasing a
     * player is left to the caller.
     */
    private MediaPlayer timer1Mp;
    private MediaPlayer timer2Mp;
    private MediaPlayer timer3Mp;
    private MediaPlayer timer4Mp;
    
    /**
     * Per-timer animations, stored exactly as given.
     */
    private Animation timer1Anim;
    private Animation timer2Anim;
    private Animation timer3Anim;
    private Animation timer4Anim;
    
    /**
     * Per-timer layout views, stored exactly as given.
     */
    private LinearLayout timerUI1;
    private LinearLayout timerUI2;
    private LinearLayout timerUI3;
    private LinearLayout timerUI4;
    
    /**
     * Every getter and setter pair follows this same pattern for each timer number and kind. None
     * of them checks its argument, so null can be stored.
     */
    public Animation getTimer1Anim() {
        return timer1Anim;
    }

    public void setTimer1Anim(Animation timer1Anim) {
        this.timer1Anim = timer1Anim;
    }

    public Animation getTimer2Anim() {
        return timer2Anim;
    }

    public void setTimer2Anim(Animation timer2Anim) {
        this.timer2Anim = timer2Anim;
    }

    public Animation getTimer3Anim() {
        return timer3Anim;
    }

    public void setTimer3Anim(Animation timer3Anim) {
        this.timer3Anim = timer3Anim;
    }

    public Animation getTimer4Anim() {
        return timer4Anim;
    }

    public void setTimer4Anim(Animation timer4Anim) {
        this.timer4Anim = timer4Anim;
    }

    public LinearLayout getTimerUI1() {
        return timerUI1;
    }

    public void setTimerUI1(LinearLayout timerUI1) {
        this.timerUI1 = timerUI1;
    }

    public LinearLayout getTimerUI2() {
        return timerUI2;
    }

    public void setTimerUI2(LinearLayout timerUI2) {
        this.timerUI2 = timerUI2;
    }

    public LinearLayout getTimerUI3() {
        return timerUI3;
    }

    public void setTimerUI3(LinearLayout timerUI3) {
        this.timerUI3 = timerUI3;
    }

    public LinearLayout getTimerUI4() {
        return timerUI4;
    }

    public void setTimerUI4(LinearLayout timerUI4) {
        this.timerUI4 = timerUI4;
    }

    /**
     * The timer 1 vibrator accessors sit at the end of the class, after the media player
     * accessors.
     */
    public Vibrator getTimer2Vibrator() {
        return timer2Vibrator;
    }

    public void setTimer2Vibrator(Vibrator timer2Vibrator) {
        this.timer2Vibrator = timer2Vibrator;
    }

    public Vibrator getTimer3Vibrator() {
        return timer3Vibrator;
    }

    public void setTimer3Vibrator(Vibrator timer3Vibrator) {
        this.timer3Vibrator = timer3Vibrator;
    }

    public Vibrator getTimer4Vibrator() {
        return timer4Vibrator;
    }

    public void setTimer4Vibrator(Vibrator timer4Vibrator) {
        this.timer4Vibrator = timer4Vibrator;
    }

    public MediaPlayer getTimer1Mp() {
        return timer1Mp;
    }

    public void setTimer1Mp(MediaPlayer timer1Mp) {
        this.timer1Mp = timer1Mp;
    }

    public MediaPlayer getTimer2Mp() {
        return timer2Mp;
    }

    public void setTimer2Mp(MediaPlayer timer2Mp) {
        this.timer2Mp = timer2Mp;
    }

    public MediaPlayer getTimer3Mp() {
        return timer3Mp;
    }

    public void setTimer3Mp(MediaPlayer timer3Mp) {
        this.timer3Mp = timer3Mp;
    }

    public MediaPlayer getTimer4Mp() {
        return timer4Mp;
    }

    public void setTimer4Mp(MediaPlayer timer4Mp) {
        this.timer4Mp = timer4Mp;
    }

    public void setTimer1Vibrator(Vibrator timer1Vibrator) {
        this.timer1Vibrator = timer1Vibrator;
    }

    public Vibrator getTimer1Vibrator() {
        return timer1Vibrator;
    }

}
