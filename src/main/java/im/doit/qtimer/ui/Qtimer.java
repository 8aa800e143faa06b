/*
 * Shows up to four countdown timers as panels of digit images and switches each panel between its
 * running, stopped and time-up looks. Timer state is split three ways: QtimerService's static
 * TIMERn and TIMEn fields tell whether slot n runs and how many seconds remain, QtimerApp holds
 * each slot's view, media player, vibrator and blink animation, and default SharedPreferences hold
 * each slot's total ("prefs_timerN") and alarm asset path ("prefs_timerN_ringtone_uri"). On create
 * or on a new intent, the activity starts the service if needed and rebuilds a view for each slot
 * that has a saved total. The public updateTimerNUI methods refresh digits and progress, and once
 * the time reaches zero they switch to the time-up look with a repeating blink. Stopping releases
 * sound and vibration, ends the blink loop and returns the panel to its stopped look.
 */
package im.doit.qtimer.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import im.doit.qtimer.R;
import im.doit.qtimer.service.QtimerService;
import im.doit.qtimer.utils.Constants;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Qtimer extends Activity {
	/**
	 * Built with no Looper argument while the activity is constructed on the main thread, so every
	 * Runnable posted here runs on the UI thread, even when the posting code runs elsewhere.
	 */
	private Handler mHandler = new Handler();
	
	final static String TAG = "Qtimer";
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no activity
	 * exists, and callers must check for that.
	 */
	static Qtimer _singletonInstance = null;
	public static Qtimer getInstance(){
		return _singletonInstance;
	}
	
	/**
	 * Lit digit images indexed by the digit itself, 0 to 9; updateTimeUI picks from these when a
	 * panel is on.
	 */
	int[] timeOnImages = { R.drawable.on_0, R.drawable.on_1, R.drawable.on_2,
			R.drawable.on_3, R.drawable.on_4, R.drawable.on_5, R.drawable.on_6,
			R.drawable.on_7, R.drawable.on_8, R.drawable.on_9 };
	/**
	 * Dimmed counterparts of timeOnImages at the same indices, used for stopped panels.
	 */
	int[] timeOffImages = { R.drawable.off_0, R.drawable.off_1,
			R.drawable.off_2, R.drawable.off_3, R.drawable.off_4,
			R.drawable.off_5, R.drawable.off_6, R.drawable.off_7,
			R.drawable.off_8, R.drawable.off_9 };

	// alarm image and ringtone define
	String[] alarms = { "ringtone/coo.mp3", "ringtone/nightingale.mp3",
			"ringtone/berimbau.mp3", "ringtone/chime.mp3",
			"ringtone/flute.mp3", "ringtone/harp.mp3", "ringtone/marimba.mp3",
			"ringtone/mbira.mp3", "ringtone/metal.mp3", "ringtone/toll.mp3",
			"ringtone/toilet.mp3" };
	/**
	 * Parallel to alarms by position: setTimerWrapBackground finds an alarm path's index in alarms
	 * and shows the image at that same index. Both arrays hold 11 entries, so any new ringtone
	 * must be added at the same position in each.
	 */
	int[] alarmImages = { R.drawable.coo, R.drawable.nightingale,
			R.drawable.berimbau, R.drawable.chime, R.drawable.flute,
			R.drawable.harp, R.drawable.marimba, R.drawable.mbira,
			R.drawable.metal, R.drawable.toll, R.drawable.toilet, };

	// 开关的处理
	
	private View.OnClickListener onTimer1SwitchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null TIMER1 means the service has no running timer for slot 1, so the tap starts
			// one; otherwise it goes through stopTimer1, which also silences the alarm and ends
			// the blink.
			if (QtimerService.TIMER1 == null) {

				QtimerService.startTimer1();
				((Button) v).setText("stop");

				// Assumes slot 1 already has a view, since setTimerWrapBackground dereferences it
				// at once.
				LinearLayout timerUI = ((QtimerApp) getApplication())
						.getTimerUI1();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Qtimer.this);
				// The ringtone preference is read only to pick the alarm icon, which TIMER_RUNNING
				// hides.
				setTimerWrapBackground(timerUI, Constants.TIMER_RUNNING,
						prefs.getString("prefs_timer1_ringtone_uri", null));

			} else {
				stopTimer1();
			}
		}
	};
	
	private View.OnClickListener onTimer2SwitchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same toggle as the slot 1 switch, for slot 2, except that it leaves the button text
			// unchanged.
			if (QtimerService.TIMER2 == null) {

				QtimerService.startTimer2();

				LinearLayout timerUI = ((QtimerApp) getApplication())
						.getTimerUI2();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Qtimer.this);
				setTimerWrapBackground(timerUI, Constants.TIMER_RUNNING,
						prefs.getString("prefs_timer2_ringtone_uri", null));

			} else {
				stopTimer2();
			}
		}
	};

	private View.OnClickListener onTimer3SwitchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same toggle for slot 3.
			if (QtimerService.TIMER3 == null) {

				QtimerService.startTimer3();

				LinearLayout timerUI = ((QtimerApp) getApplication())
						.getTimerUI3();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Qtimer.this);
				setTimerWrapBackground(timerUI, Constants.TIMER_RUNNING,
						prefs.getString("prefs_timer3_ringtone_uri", null));

			} else {
				stopTimer3();
			}
		}
	};

	private View.OnClickListener onTimer4SwitchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same toggle for slot 4.
			if (QtimerService.TIMER4 == null) {

				QtimerService.startTimer4();

				LinearLayout timerUI = ((QtimerApp) getApplication())
						.getTimerUI4();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Qtimer.this);
				setTimerWrapBackground(timerUI, Constants.TIMER_RUNNING,
						prefs.getString("prefs_timer4_ringtone_uri", null));
			} else {
				stopTimer4();
			}
		}
	};
	
	/**
	 * Attached to the whole timer view in updateTimer1UI and initData, so a tap anywhere on the
	 * panel starts an idle timer or stops a running one.
	 */
	private View.OnClickListener onTimer1WrapClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (QtimerService.TIMER1 == null) {

				QtimerService.startTimer1();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Qtimer.this);
				setTimerWrapBackground((LinearLayout) v,
						Constants.TIMER_RUNNING,
						prefs.getString("prefs_timer1_ringtone_uri", null));

			} else {
				// Both branches stop the timer, so a tap ends a ringing timer (TIME1 at or below
				// zero) and a timer still counting down in the same way.
				if (QtimerService.TIMER1 != null && QtimerService.TIME1 <= 0) {
					stopTimer1();
				} else
					stopTimer1();
			}
		}
	};
	
	private View.OnClickListener onTimer2WrapClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (QtimerService.TIMER2 == null) {

				QtimerService.startTimer2();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Qtimer.this);
				setTimerWrapBackground((LinearLayout) v,
						Constants.TIMER_RUNNING,
						prefs.getString("prefs_timer2_ringtone_uri", null));

			} else {
				// Both branches stop slot 2, whether it has expired or not.
				if (QtimerService.TIMER2 != null && QtimerService.TIME2 <= 0) {
					stopTimer2();
				} else
					stopTimer2();
			}
		}
	};

	private View.OnClickListener onTimer3WrapClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (QtimerService.TIMER3 == null) {

				QtimerService.startTimer3();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Qtimer.this);
				setTimerWrapBackground((LinearLayout) v,
						Constants.TIMER_RUNNING,
						prefs.getString("prefs_timer3_ringtone_uri", null));

			} else {
				// Both branches stop slot 3, whether it has expired or not.
				if (QtimerService.TIMER3 != null && QtimerService.TIME3 <= 0) {
					stopTimer3();
				} else
					stopTimer3();
			}
		}
	};

	private View.OnClickListener onTimer4WrapClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (QtimerService.TIMER4 == null) {

				QtimerService.startTimer4();

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Qtimer.this);
				setTimerWrapBackground((LinearLayout) v,
						Constants.TIMER_RUNNING,
						prefs.getString("prefs_timer4_ringtone_uri", null));
			} else {
				if (QtimerService.TIMER4 != null && QtimerService.TIME4 <= 0) {
					// Both branches stop slot 4, whether it has expired or not.
					stopTimer4();
				} else
					stopTimer4();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "------->onCreate<-------");
		// The instance is published before the layout exists, so a caller reaching it through
		// getInstance during this method could find views not yet inflated.
		_singletonInstance = this;
		
		super.onCreate(savedInstanceState);
		// Must come before initData, because addTimerUI and updateBg look up timers_wrap and main
		// in this layout.
		setContentView(R.layout.main);
		
		startDoitService();
		initData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "------->onNewIntent<-------");
		super.onNewIntent(intent);
		// Keeps getIntent returning the newest intent rather than the one that first launched the
		// activity.
		setIntent(intent); 
	
		// Replacing the content view drops every timer panel from the screen, so initData then
		// builds fresh views and overwrites the slot references held in QtimerApp.
		setContentView(R.layout.main);
		initData();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "------->onStart<-------");
		super.onStart();
	}

	public void onAddTimerClick(View v) {

		QtimerApp app = ((QtimerApp) getApplication());

		// All four slots are taken only when every view reference is non-null; a slot frees up
		// when stopAllAndClearDisplayTimers sets it back to null.
		if (app.getTimerUI1() != null && app.getTimerUI2() != null
				&& app.getTimerUI3() != null && app.getTimerUI4() != null) {
			// 当计时器满4个的时候 Toast提示
			Toast toast = Toast.makeText(this, R.string.time_full,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		} else {
			Intent intent = new Intent(this, AddTimer.class);
			startActivity(intent);
		}
	}

	/**
	 * Refreshes slot 1 from the service's TIME1, creating and registering its view first if there
	 * is none. It then calls playTimer1, which switches to the time-up look once the remaining
	 * time reaches zero.
	 */
	public void updateTimer1UI() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// -1 when no total was saved for slot 1; updateTimerUI divides by this value, so a stored
		// total of 0 would throw ArithmeticException.
		int totalTime = prefs.getInt("prefs_timer1", -1);

		if (((QtimerApp) getApplication()).getTimerUI1() == null) {

			LinearLayout timerUI = getTimerUI();
			setTimerWrapBackground(timerUI, Constants.TIMER_RUNNING,
					prefs.getString("prefs_timer1_ringtone_uri", null));

			((QtimerApp) getApplication()).setTimerUI1(timerUI);
			((QtimerApp) getApplication()).getTimerUI1().setOnClickListener(
					onTimer1WrapClick);
			// The new panel first shows the full total in lit digits; updateTimerUI right after
			// overwrites that with the remaining time.
			addTimerUI(((QtimerApp) getApplication()).getTimerUI1(),
					onTimer1SwitchClick, totalTime, totalTime, true);
		}
		updateTimerUI(((QtimerApp) getApplication()).getTimerUI1(),
				QtimerService.TIME1, totalTime);

		playTimer1();
	}
	
	/**
	 * Same flow as updateTimer1UI, for slot 2.
	 */
	public void updateTimer2UI() {
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int totalTime = prefs.getInt("prefs_timer2", -1);
		
		if (((QtimerApp) getApplication()).getTimerUI2() == null) {
			
			LinearLayout timerUI = getTimerUI();
			setTimerWrapBackground(timerUI, Constants.TIMER_RUNNING,
					prefs.getString("prefs_timer2_ringtone_uri", null));
			
			setTimerWrapBackground(timerUI, Constants.TIMER_RUNNING,
					prefs.getString("prefs_timer2_ringtone_uri", null));
			
			((QtimerApp) getApplication()).setTimerUI2(timerUI);
			((QtimerApp) getApplication()).getTimerUI2().setOnClickListener(
					onTimer2WrapClick);
			addTimerUI(((QtimerApp) getApplication()).getTimerUI2(),
					onTimer2SwitchClick, totalTime, totalTime, true);
		}
		updateTimerUI(((QtimerApp) getApplication()).getTimerUI2(),
				QtimerService.TIME2, totalTime);
		
		playTimer2();
	}

	/**
	 * Same flow as updateTimer1UI, for slot 3.
	 */
	public void updateTimer3UI() {
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int totalTime = prefs.getInt("prefs_timer3", -1);
		
		if (((QtimerApp) getApplication()).getTimerUI3() == null) {
			
			LinearLayout timerUI = getTimerUI();
			setTimerWrapBackground(timerUI, Constants.TIMER_RUNNING,
					prefs.getString("prefs_timer3_ringtone_uri", null));
			
			((QtimerApp) getApplication()).setTimerUI3(timerUI);
			((QtimerApp) getApplication()).getTimerUI3().setOnClickListener(
					onTimer3WrapClick);
			addTimerUI(((QtimerApp) getApplication()).getTimerUI3(),
					onTimer3SwitchClick, totalTime, totalTime, true);
		}
		updateTimerUI(((QtimerApp) getApplication()).getTimerUI3(),
				QtimerService.TIME3, totalTime);
		
		playTimer3();
	}

	/**
	 * Same flow as updateTimer1UI, for slot 4.
	 */
	public void updateTimer4UI() {
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int totalTime = prefs.getInt("prefs_timer4", -1);
		
		if (((QtimerApp) getApplication()).getTimerUI4() == null) {
			
			LinearLayout timerUI = getTimerUI();
			setTimerWrapBackground(timerUI, Constants.TIMER_RUNNING,
					prefs.getString("prefs_timer4_ringtone_uri", null));
			
			((QtimerApp) getApplication()).setTimerUI4(timerUI);
			((QtimerApp) getApplication()).getTimerUI4().setOnClickListener(
					onTimer4WrapClick);
			addTimerUI(((QtimerApp) getApplication()).getTimerUI4(),
					onTimer4SwitchClick, totalTime, totalTime, true);
		}
		updateTimerUI(((QtimerApp) getApplication()).getTimerUI4(),
				QtimerService.TIME4, totalTime);

		playTimer4();
	}

	public void onStopTimersClick(View v) {
		Intent intent = new Intent(this, StopTimers.class);
		startActivity(intent);
	}

	public void onSettingsClick(View v) {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}

	/**
	 * Stops each slot that has a view and leaves the panels on screen in their stopped look; saved
	 * totals are kept, so initData restores them later.
	 */
	public void stopTimers() {
		if (((QtimerApp) getApplication()).getTimerUI1() != null)
			stopTimer1();
		if (((QtimerApp) getApplication()).getTimerUI2() != null)
			stopTimer2();
		if (((QtimerApp) getApplication()).getTimerUI3() != null)
			stopTimer3();
		if (((QtimerApp) getApplication()).getTimerUI4() != null)
			stopTimer4();
	}

	/**
	 * Stops every slot that has a view and removes its saved total, so initData will not rebuild
	 * it. It also empties the panel and frees the slot in QtimerApp, then commits all removals at
	 * once.
	 */
	public void stopAllAndClearDisplayTimers() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();

		if (((QtimerApp) getApplication()).getTimerUI1() != null) {
			QtimerService.stopTimer1();

			// Has to run before setTimerUI1(null), because stopTimer1 dereferences getTimerUI1 for
			// the animation and panel reset.
			stopTimer1();

			// Once this key is gone, onAddTimerClick counts the slot as free and initData skips
			// it.
			editor.remove("prefs_timer1");
			((QtimerApp) getApplication()).getTimerUI1().removeAllViews();
			((QtimerApp) getApplication()).setTimerUI1(null);
		}

		if (((QtimerApp) getApplication()).getTimerUI2() != null) {
			QtimerService.stopTimer2();

			stopTimer2();

			editor.remove("prefs_timer2");
			((QtimerApp) getApplication()).getTimerUI2().removeAllViews();
			((QtimerApp) getApplication()).setTimerUI2(null);
		}

		if (((QtimerApp) getApplication()).getTimerUI3() != null) {
			QtimerService.stopTimer3();

			stopTimer3();

			editor.remove("prefs_timer3");
			((QtimerApp) getApplication()).getTimerUI3().removeAllViews();
			((QtimerApp) getApplication()).setTimerUI3(null);
		}

		if (((QtimerApp) getApplication()).getTimerUI4() != null) {
			QtimerService.stopTimer4();
			
			stopTimer4();
			
			editor.remove("prefs_timer4");
			((QtimerApp) getApplication()).getTimerUI4().removeAllViews();
			((QtimerApp) getApplication()).setTimerUI4(null);
		}
		
		// One commit covers the removals of every slot.
		editor.commit();
		
		// With every slot now null, this shows the "no timer" background.
		updateBg();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets getInstance report that no activity is available.
		_singletonInstance = null;
	}
	
	/**
	 * Adds a new timer panel to the top of timers_wrap and shows totalTime on it, lit or dimmed
	 * according to isOn.
	 */
	private void addTimerUI(LinearLayout timerUI,
			View.OnClickListener switchListener, int leftTime, int totalTime,
			boolean isOn) {
		
		SeekBar seekBar = (SeekBar) timerUI.findViewById(R.id.timer_progress);
		// the progress bar is display only, swallow touches
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch event, so the user cannot drag the progress.
				return true;
			}
		});

		((LinearLayout) findViewById(R.id.timers_wrap)).addView(timerUI,
				0);
		
		updateBg(); //添加计时器的时候 去掉背景中的 no timer running 图片

		updateTimeUI(timerUI, totalTime, isOn);
	}

	/**
	 * Shows the remaining time in lit digits and sets the progress bar to the percentage of the
	 * total already elapsed.
	 */
	private void updateTimerUI(final LinearLayout timerUI, final int time,
			final int totalTime) {
		updateTimeUI(timerUI, time, true);

		final SeekBar progressBar = (SeekBar) timerUI
				.findViewById(R.id.timer_progress);

		progressBar.setVisibility(View.VISIBLE);
		
		// Integer arithmetic: with total 300 and time 120, (180 * 100) / 300 = 60. The division
		// already truncates (total 7 and time 5 give 200 / 7 = 28), so Math.round receives a whole
		// number.
		final int progress = Math.round((totalTime - time) * 100 / totalTime); 
		
		// Posting to mHandler keeps setProgress on the UI thread whatever thread calls this
		// method.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setProgress(progress);
			}
		});		
	}

	private void updateTimeUI(final LinearLayout timerUI, final int time,
			final boolean isOn) {
		// All ImageView changes run on the UI thread through runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Splits seconds into mm:ss digits. For example, 754 gives minute 12, so 1 and 2,
				// and sec 34, so 3 and 4. The time must be between 0 and 5999 so that every digit
				// indexes 0 to 9 in the image arrays.
				int minute = time / 60;
				int minTen = minute / 10;
				int minOne = minute % 10;
				int sec = time % 60;
				
				// For sec 0, sec / 10 and sec % 10 are also 0, so both branches agree.
				int secTen = (sec == 0) ? 0 : (sec / 10);
				int secOne = (sec == 0) ? 0 : (sec % 10);
				
				ImageView minTenBtn = (ImageView) timerUI
						.findViewById(R.id.min_ten);
				minTenBtn.setImageResource(isOn ? timeOnImages[minTen]
						: timeOffImages[minTen]);

				ImageView minOneBtn = (ImageView) timerUI
						.findViewById(R.id.min_one);
				minOneBtn.setImageResource(isOn ? timeOnImages[minOne]
						: timeOffImages[minOne]);

				ImageView secTenBtn = (ImageView) timerUI
						.findViewById(R.id.sec_ten);
				secTenBtn.setImageResource(isOn ? timeOnImages[secTen]
						: timeOffImages[secTen]);

				ImageView secOneBtn = (ImageView) timerUI
						.findViewById(R.id.sec_one);
				secOneBtn.setImageResource(isOn ? timeOnImages[secOne]
						: timeOffImages[secOne]);

				ImageView colon = (ImageView) timerUI.findViewById(R.id.colon);
				colon.setImageResource(isOn ? R.drawable.on_colon
						: R.drawable.off_colon);
			}
		});
	}
	
	/**
	 * Returns a panel to its stopped look. alarmURI here is a preference key, not the URI: its
	 * stored value is read to choose the alarm icon.
	 */
	private void stopTimer(final LinearLayout timerUI, final int time,
			final String alarmURI) {
		
		final ProgressBar progressBar = (ProgressBar) timerUI
				.findViewById(R.id.timer_progress);
		
		// Resets the progress through the handler, as updateTimerUI sets it, so both updates take
		// the same route to the UI thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setProgress(0);
			}
		});
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(Qtimer.this);
				setTimerWrapBackground(timerUI, Constants.TIMER_READY,
						prefs.getString(alarmURI, null));

				timerUI.findViewById(R.id.timer_progress).setVisibility(View.GONE);
				// Shows the given time in dimmed digits.
				updateTimeUI(timerUI, time, false);
			}
		});
	}
	
	/**
	 * Starts the animation on the digits container (time_wrap), not the whole panel, on the UI
	 * thread.
	 */
	private void playAnim(final LinearLayout timerUI, final Animation animation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout timeWrap = (LinearLayout) timerUI
						.findViewById(R.id.time_wrap);
				timeWrap.startAnimation(animation);
			}
		});
	}

	/**
	 * Loads the blink animation for slot 1 once and caches it in QtimerApp, starts it, and sets a
	 * listener that replays it 500 ms after each run ends. The loop ends when stopTimer1 clears
	 * the cached animation to null.
	 */
	private void playTimer1Anim() {
		QtimerApp app = ((QtimerApp) getApplication());
		final LinearLayout timerUI = app.getTimerUI1();
		
		// Reusing the cached animation means that repeated calls replace the earlier listener
		// instead of stacking a second loop.
		if (app.getTimer1Anim() == null) {

			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.time);
			
			app.setTimer1Anim(animation);
		}

		final Animation animation = app.getTimer1Anim();

		playAnim(timerUI, animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {

				// restart the animation after a 500 ms pause
				final Timer timer = new Timer();
				// java.util.Timer runs the task on its own background thread, so the restart is
				// moved back to the UI thread below.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Cancelling inside the task ends this one-shot Timer's thread; a new
						// Timer is created for each cycle.
						timer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								QtimerApp app = ((QtimerApp) getApplication());
								// This null check is what ends the loop: stopTimer1 sets the
								// animation to null, so a pending restart does nothing.
								if (app.getTimer1Anim() != null) {
									LinearLayout timeWrap = (LinearLayout) app
											.getTimerUI1().findViewById(
													R.id.time_wrap);
									timeWrap.startAnimation(app.getTimer1Anim());
									
									// Each blink cycle also restarts the alarm icon animation, so
									// the two stay in step.
									playAlarmIconAnim(app.getTimerUI1());
								}
							}
						});
					}
				}, 500);
			}
		});
	}
	
	/**
	 * Same blink loop as playTimer1Anim, for slot 2, with its own cached animation.
	 */
	private void playTimer2Anim() {
		
		QtimerApp app = ((QtimerApp) getApplication());
		final LinearLayout timerUI = app.getTimerUI2();
		
		if (app.getTimer2Anim() == null) {

			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.time);
			
			app.setTimer2Anim(animation);
		}

		final Animation animation = app.getTimer2Anim();

		playAnim(timerUI, animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {

				// restart the animation after a 500 ms pause
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								QtimerApp app = ((QtimerApp) getApplication());
								// Stops looping once stopTimer2 has cleared the cached animation.
								if (app.getTimer2Anim() != null) {
									LinearLayout timeWrap = (LinearLayout) app
											.getTimerUI2().findViewById(
													R.id.time_wrap);
									timeWrap.startAnimation(app
											.getTimer2Anim());
									
									playAlarmIconAnim(app.getTimerUI2());
								}
							}
						});
					}
				}, 500);
			}
		});
	}

	/**
	 * Same blink loop as playTimer1Anim, for slot 3.
	 */
	private void playTimer3Anim() {
		
		QtimerApp app = ((QtimerApp) getApplication());
		final LinearLayout timerUI = app.getTimerUI3();
		
		if (app.getTimer3Anim() == null) {

			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.time);
			
			app.setTimer3Anim(animation);
		}

		final Animation animation = app.getTimer3Anim();

		playAnim(timerUI, animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {

				// restart the animation after a 500 ms pause
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								QtimerApp app = ((QtimerApp) getApplication());
								// Stops looping once stopTimer3 has cleared the cached animation.
								if (app.getTimer3Anim() != null) {
									LinearLayout timeWrap = (LinearLayout) app
											.getTimerUI3().findViewById(
													R.id.time_wrap);
									timeWrap.startAnimation(app
											.getTimer3Anim());
									
									playAlarmIconAnim(app.getTimerUI3());
								}
							}
						});
					}
				}, 500);
			}
		});
		
	}

	/**
	 * Same blink loop as playTimer1Anim, for slot 4.
	 */
	private void playTimer4Anim() {
		
		QtimerApp app = ((QtimerApp) getApplication());
		final LinearLayout timerUI = app.getTimerUI4();
		
		if (app.getTimer4Anim() == null) {

			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.time);
			
			app.setTimer4Anim(animation);
		}

		final Animation animation = app.getTimer4Anim();

		playAnim(timerUI, animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {

				// restart the animation after a 500 ms pause
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								QtimerApp app = ((QtimerApp) getApplication());
								// Stops looping once stopTimer4 has cleared the cached animation.
								if (app.getTimer4Anim() != null) {
									LinearLayout timeWrap = (LinearLayout) app
											.getTimerUI4().findViewById(
													R.id.time_wrap);
									timeWrap.startAnimation(app
											.getTimer4Anim());
									
									playAlarmIconAnim(app.getTimerUI4());
								}
							}
						});
					}
				}, 500);
			}
		});

	}

	
	/**
	 * Switches to the time-up look only when the remaining time has reached zero and the service
	 * still holds the timer; a stopped timer, whose TIMER1 is null, is left as it is.
	 */
	private void playTimer1() {
		if (QtimerService.TIME1 <= 0
				&& QtimerService.TIMER1 != null) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

				QtimerApp app = ((QtimerApp) getApplication());
				// TIMER_COMPLETE also redraws the digits as a lit 00:00.
				setTimerWrapBackground(
						app.getTimerUI1(),
						Constants.TIMER_COMPLETE,
						prefs.getString("prefs_timer1_ringtone_uri", null));
				
				playTimer1Anim();
		}
	}

	/**
	 * Releases slot 1's sound, vibration and blink, tells the service to stop, and then shows the
	 * panel in its stopped look. The panel must exist, since it is dereferenced below.
	 */
	private void stopTimer1() {

		QtimerApp app = ((QtimerApp) getApplication());

		if (app.getTimer1Mp() != null) {
			// After release the player cannot be reused, so the reference is cleared so that the
			// next check skips it.
			app.getTimer1Mp().release();
			app.setTimer1Mp(null);
		}

		if (app.getTimer1Vibrator() != null) {
			app.getTimer1Vibrator().cancel();
			app.setTimer1Vibrator(null);
		}

		if (app.getTimer1Anim() != null) {

			app.getTimerUI1().findViewById(R.id.time_wrap).clearAnimation();

			// Setting this to null also breaks the 500 ms restart loop in playTimer1Anim.
			app.setTimer1Anim(null);
		}

		QtimerService.stopTimer1();

		// Shows whatever TIME1 holds after the service stop, in dimmed digits.
		stopTimer(app.getTimerUI1(), QtimerService.TIME1,
				"prefs_timer1_ringtone_uri");
	}
	
	/**
	 * Same check as playTimer1, for slot 2.
	 */
	private void playTimer2() {
		
		if (QtimerService.TIME2 <= 0
				&& QtimerService.TIMER2 != null) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

				QtimerApp app = ((QtimerApp) getApplication());
				setTimerWrapBackground(
						app.getTimerUI2(),
						Constants.TIMER_COMPLETE,
						prefs.getString("prefs_timer2_ringtone_uri", null));
				
				playTimer2Anim();
		}
	}

	/**
	 * Same teardown as stopTimer1, for slot 2.
	 */
	private void stopTimer2() {
		
		QtimerApp app = ((QtimerApp) getApplication());

		if (app.getTimer2Mp() != null) {
			app.getTimer2Mp().release();
			app.setTimer2Mp(null);
		}

		if (app.getTimer2Vibrator() != null) {
			app.getTimer2Vibrator().cancel();
			app.setTimer2Vibrator(null);
		}

		if (app.getTimer2Anim() != null) {

			app.getTimerUI2().findViewById(R.id.time_wrap).clearAnimation();

			app.setTimer2Anim(null);
		}

		QtimerService.stopTimer2();

		stopTimer(app.getTimerUI2(), QtimerService.TIME2,
				"prefs_timer2_ringtone_uri");

	}

	/**
	 * Same check as playTimer1, for slot 3.
	 */
	private void playTimer3() {
		if (QtimerService.TIME3 <= 0
				&& QtimerService.TIMER3 != null) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

				QtimerApp app = ((QtimerApp) getApplication());
				setTimerWrapBackground(
						app.getTimerUI3(),
						Constants.TIMER_COMPLETE,
						prefs.getString("prefs_timer3_ringtone_uri", null));
				
				playTimer3Anim();
		}
	}

	/**
	 * Same teardown as stopTimer1, for slot 3.
	 */
	private void stopTimer3() {
		
		QtimerApp app = ((QtimerApp) getApplication());

		if (app.getTimer3Mp() != null) {
			app.getTimer3Mp().release();
			app.setTimer3Mp(null);
		}

		if (app.getTimer3Vibrator() != null) {
			app.getTimer3Vibrator().cancel();
			app.setTimer3Vibrator(null);
		}

		if (app.getTimer3Anim() != null) {

			app.getTimerUI3().findViewById(R.id.time_wrap).clearAnimation();

			app.setTimer3Anim(null);
		}

		QtimerService.stopTimer3();

		stopTimer(app.getTimerUI3(), QtimerService.TIME3,
				"prefs_timer3_ringtone_uri");

	}

	/**
	 * Same check as playTimer1, for slot 4.
	 */
	private void playTimer4() {
		if (QtimerService.TIME4 <= 0
				&& QtimerService.TIMER4 != null) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

				QtimerApp app = ((QtimerApp) getApplication());
				setTimerWrapBackground(
						app.getTimerUI4(),
						Constants.TIMER_COMPLETE,
						prefs.getString("prefs_timer4_ringtone_uri", null));
				
				playTimer4Anim();
		}
	}

	/**
	 * Same teardown as stopTimer1, for slot 4.
	 */
	private void stopTimer4() {

		QtimerApp app = ((QtimerApp) getApplication());

		if (app.getTimer4Mp() != null) {
			app.getTimer4Mp().release();
			app.setTimer4Mp(null);
		}

		if (app.getTimer4Vibrator() != null) {
			app.getTimer4Vibrator().cancel();
			app.setTimer4Vibrator(null);
		}

		if (app.getTimer4Anim() != null) {

			app.getTimerUI4().findViewById(R.id.time_wrap).clearAnimation();

			app.setTimer4Anim(null);
		}

		QtimerService.stopTimer4();

		stopTimer(app.getTimerUI4(), QtimerService.TIME4,
				"prefs_timer4_ringtone_uri");
	}

	/**
	 * Chooses the screen background: a "no timer" image, in a Chinese or default variant, when all
	 * four slots are empty, and the plain background when any slot has a view.
	 */
	private void updateBg() {
		
		LinearLayout main = (LinearLayout) findViewById(R.id.main);
		
		if (((QtimerApp) getApplication()).getTimerUI1() == null
				&& ((QtimerApp) getApplication()).getTimerUI2() == null
				&& ((QtimerApp) getApplication()).getTimerUI3() == null
				&& ((QtimerApp) getApplication()).getTimerUI4() == null) {
			
			if(isCn()){
				main.setBackgroundResource(R.drawable.bg_with_no_timer_cn);
			}
			else{
				main.setBackgroundResource(R.drawable.bg_no_timer);
			}
		}
		else
		{
			main.setBackgroundResource(R.drawable.bg);
		}
	}

	// 获得自定义的显示计时器的UI
	private LinearLayout getTimerUI() {
		// Inflating with a null parent returns the panel detached; addTimerUI then places it into
		// timers_wrap.
		return (LinearLayout) LayoutInflater.from(Qtimer.this)
				.inflate(R.layout.timer, null);
	}
	
	private boolean isCn(){
		// getLanguage returns a bare language code such as "zh". Only Locale.CHINESE, whose string
		// is "zh", can equal it, since Locale.CHINA's string "zh_CN" has a country part. Any zh
		// locale, for example zh_TW, therefore counts as Chinese.
		String localLanguage = Locale.getDefault().getLanguage();
		
		return Locale.CHINA.toString().equals(localLanguage)
				|| Locale.CHINESE.toString().equals(localLanguage);
	}
	
	// status: TIMER_READY = stopped, TIMER_RUNNING = running, TIMER_COMPLETE = time up
	private void setTimerWrapBackground(LinearLayout timerUI, int status,
			String alarm) {

		LinearLayout timerWrap = (LinearLayout) timerUI
				.findViewById(R.id.timer_wrap);

		SeekBar bar = (SeekBar) timerUI.findViewById(R.id.timer_progress);

		LinearLayout timerScreen = (LinearLayout) timerUI
				.findViewById(R.id.timer_screen);
		
		ImageView alarmIcon = (ImageView) timerUI.findViewById(R.id.alarm_icon);

		// Used for a membership and index lookup into alarmImages. A null or unknown alarm is not
		// found, and the icon's visibility and image are then left as they were.
		List<String> list = Arrays.asList(alarms);

		// Any status other than these three changes nothing.
		switch (status) {
		case Constants.TIMER_RUNNING:

			bar.setVisibility(View.VISIBLE);

			// get a reference screen
			timerScreen.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.timer_bar_screen_on));

			// get a reference wrap
			timerWrap.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.timer_bar_running));
			
			// A running panel hides the alarm icon, so the alarm string passed for this status
			// does not affect the result.
			alarmIcon.setVisibility(View.GONE);

			break;
		case Constants.TIMER_READY:

			bar.setVisibility(View.GONE);

			// get a reference screen
			timerScreen.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.timer_bar_screen_off));

			// get a reference wrap
			if(isCn()){
				timerWrap.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.timers_bar_completed_cn));
			}
			else{
				timerWrap.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.timers_bar_completed));
			}
			
			if (list.contains(alarm)) {
				
				alarmIcon.setVisibility(View.VISIBLE);
				alarmIcon.setImageResource(alarmImages[list.indexOf(alarm)]);
				
			}
			
			// A stopped panel must not keep the icon animation started by the blink loop.
			stopAlarmIconAnim(timerUI);

			break;
		case Constants.TIMER_COMPLETE:

			bar.setVisibility(View.GONE);

			// get a reference screen
			timerScreen.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.timer_bar_screen_on));

			// get a reference wrap
			if(isCn()){
				timerWrap.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.timers_bar_timeup_cn));
			}
			else{
				timerWrap.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.timers_bar_timeup));
			}
			
			if (list.contains(alarm)) {
				
				alarmIcon.setVisibility(View.VISIBLE);
				alarmIcon.setImageResource(alarmImages[list.indexOf(alarm)]);
			}
			
			// Forces a lit 00:00 whatever TIMEn currently holds.
			updateTimeUI(timerUI, 0, true);

			break;
		}
	}
	
	private void playAlarmIconAnim(LinearLayout timerUI) {
		
		// A fresh animation is loaded on each call, and clearing first restarts it from the
		// beginning instead of leaving a run in progress.
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.alarm_icon);
		
		ImageView alarmIcon = (ImageView) timerUI.findViewById(R.id.alarm_icon);
		alarmIcon.clearAnimation();
		alarmIcon.startAnimation(animation);
	}
	
	private void stopAlarmIconAnim(LinearLayout timerUI) {
		
		ImageView alarmIcon = (ImageView) timerUI.findViewById(R.id.alarm_icon);
		alarmIcon.clearAnimation();
	}
	
	@Override
	protected void onStop() {
		// Only the alarm icon animations are cleared here; the cached blink animations in
		// QtimerApp stay set.
		QtimerApp app = (QtimerApp) getApplication();
		if (app.getTimerUI1() != null) {
			stopAlarmIconAnim(app.getTimerUI1());
		}
		if (app.getTimerUI2() != null) {
			stopAlarmIconAnim(app.getTimerUI2());
		}
		if (app.getTimerUI3() != null) {
			stopAlarmIconAnim(app.getTimerUI3());
		}
		if (app.getTimerUI4() != null) {
			stopAlarmIconAnim(app.getTimerUI4());
		}
		super.onStop();
	}
	
	// starts the timer service unless it is already running
	private void startDoitService() {
		// Looks through the running services for QtimerService by class name and starts it only
		// when it is not found.
		ActivityManager mActivityManager;
		List<ActivityManager.RunningServiceInfo> mServiceList;

		mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// Only up to 30 running services are returned. If QtimerService is not among them,
		// startService is called; on a service already running, that delivers another start
		// request rather than creating a second instance.
		mServiceList = mActivityManager.getRunningServices(30);
		
		String doitServiceName = QtimerService.class.getName();
		
		for(int i = 0; i < mServiceList.size(); i ++) {
			if(doitServiceName.equals(mServiceList.get(i).service.getClassName()) == true) {
				return;
			}
		}
		
		Intent intentService = new Intent(this, QtimerService.class);
		startService(intentService);
	}
	
	/**
	 * Rebuilds a panel for each slot with a saved total and adds it in slot order, so slot 4 ends
	 * up on top. Each panel gets its running or stopped look from the service's TIMERn field, and
	 * its time-up look if that timer has expired.
	 */
	private void initData(){

		QtimerApp app = ((QtimerApp) getApplication());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// -1 marks a slot with no saved total, which is skipped.
		int time1 = prefs.getInt("prefs_timer1", -1);
		int time2 = prefs.getInt("prefs_timer2", -1);
		int time3 = prefs.getInt("prefs_timer3", -1);
		int time4 = prefs.getInt("prefs_timer4", -1);

		if (time1 != -1) {
			// A non-null TIMERn means the service still runs that slot; the time-up case is left
			// to playTimer1 below.
			int status = (QtimerService.TIMER1 != null) ? Constants.TIMER_RUNNING : Constants.TIMER_READY;
			app.setTimerUI1(getTimerUI());
			app.getTimerUI1().setOnClickListener(onTimer1WrapClick);
			// Shows the full total in dimmed digits; a running timer's digits are replaced on its
			// next updateTimer1UI call.
			addTimerUI(app.getTimerUI1(), onTimer1SwitchClick, 0,
					time1, false);

			setTimerWrapBackground(app.getTimerUI1(), status, prefs.getString("prefs_timer1_ringtone_uri", null));
			
			// Brings back the time-up look and blink for a timer that expired while no panel
			// showed it.
			playTimer1();
		}

		if (time2 != -1) {
			int status = (QtimerService.TIMER2 != null) ? Constants.TIMER_RUNNING : Constants.TIMER_READY;
			app.setTimerUI2(getTimerUI());
			app.getTimerUI2().setOnClickListener(onTimer2WrapClick);
			addTimerUI(app.getTimerUI2(), onTimer2SwitchClick, 0,
					time2, false);

			setTimerWrapBackground(app.getTimerUI2(), status, prefs.getString("prefs_timer2_ringtone_uri", null));
			
			playTimer2();
		}

		if (time3 != -1) {
			int status = (QtimerService.TIMER3 != null) ? Constants.TIMER_RUNNING : Constants.TIMER_READY;
			app.setTimerUI3(getTimerUI());
			app.getTimerUI3().setOnClickListener(onTimer3WrapClick);
			addTimerUI(app.getTimerUI3(), onTimer3SwitchClick, 0,
					time3, false);

			setTimerWrapBackground(app.getTimerUI3(), status, prefs.getString("prefs_timer3_ringtone_uri", null));
			
			playTimer3();
		}

		if (time4 != -1) {
			int status = (QtimerService.TIMER4 != null) ? Constants.TIMER_RUNNING : Constants.TIMER_READY;
			app.setTimerUI4(getTimerUI());
			app.getTimerUI4().setOnClickListener(onTimer4WrapClick);
			addTimerUI(app.getTimerUI4(), onTimer4SwitchClick, 0,
					time4, false);

			setTimerWrapBackground(app.getTimerUI4(), status, prefs.getString("prefs_timer4_ringtone_uri", null));
			
			playTimer4();
		}
		
		updateBg(); //do the bg effect: no timer running
	}
}
