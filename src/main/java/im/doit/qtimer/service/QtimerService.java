/*
 * Runs four independent countdown timers whose state lives in static fields, so the UI and the
 * service share it without a bound instance. startTimerN loads a duration in seconds from the
 * default preferences and ticks a java.util.Timer once a second. Each tick decrements the count
 * and posts a message that the handler turns into a UI refresh on the Qtimer instance. When a
 * count reaches zero, one tick posts a notification and starts vibration and an asset sound
 * through playRingtone, which replays until stopTimerN releases the player. Every start and stop
 * call needs onCreate to have set APP_CONTEXT first.
 */
package im.doit.qtimer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import im.doit.qtimer.R;
import im.doit.qtimer.ui.Qtimer;
import im.doit.qtimer.utils.Constants;

import java.io.IOException;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

public class QtimerService extends Service {
    static final String TAG = "QtimerService";
    /**
     * Set only in onCreate; the static start, stop and tick code reads preferences, resources and
     * system services through it.
     */
    static Context APP_CONTEXT;
    
    /**
     * Handler message codes, one per timer; the tick of timer N sends code N.
     */
    static final int MSG_UP_TIMER1 = 1;
    static final int MSG_UP_TIMER2 = 2;
    static final int MSG_UP_TIMER3 = 3;
    static final int MSG_UP_TIMER4 = 4;
    /**
     * Remaining seconds per timer, decremented by that timer's tick; both startTimerN and
     * stopTimerN reload it with the full configured duration.
     */
    public static int TIME1 = 0;
    public static int TIME2 = 0;
    public static int TIME3 = 0;
    public static int TIME4 = 0;
    /**
     * Non-null only while a timer is running; startTimerN checks it so one slot never gets a
     * second Timer.
     */
    public static Timer TIMER1 = null;
    public static Timer TIMER2 = null;
    public static Timer TIMER3 = null;
    public static Timer TIMER4 = null;
    /**
     * Created lazily on the first alarm, then released and nulled by the matching stopTimerN.
     */
    static MediaPlayer timer1Mp = null;
    static MediaPlayer timer2Mp = null;
    static MediaPlayer timer3Mp = null;
    static MediaPlayer timer4Mp = null;
    static Vibrator timer1Vibrator = null;
    static Vibrator timer2Vibrator = null;
    static Vibrator timer3Vibrator = null;
    static Vibrator timer4Vibrator = null;
    /**
     * Set once timer N has raised its alarm, so the ticks that keep arriving at zero post nothing
     * more; cleared by a tick with time left or by stopTimerN.
     */
    static boolean isTimer1Notify = false;
    static boolean isTimer2Notify = false;
    static boolean isTimer3Notify = false;
    static boolean isTimer4Notify = false;
    
    /**
     * Incremented per notification, so each alarm gets its own id and stacks instead of replacing
     * the previous one.
     */
    static int uniqueid = 0;
    
    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Created without a Looper argument, so it delivers on the Looper of the thread that first
     * initializes this class; timer threads post here instead of touching the UI.
     */
    private static Handler handler =  new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		Qtimer qtimer = Qtimer.getInstance();
			// With no Qtimer instance the refresh is dropped, while the countdown itself continues
			// in the static fields.
			if (qtimer != null) {
    			switch (msg.what) {
	    			case MSG_UP_TIMER1:
	    				qtimer.updateTimer1UI();
	    				break;
	    			case MSG_UP_TIMER2:
	    				qtimer.updateTimer2UI();
	    				break;
	    			case MSG_UP_TIMER3:
	    				qtimer.updateTimer3UI();
	    				break;
	    			case MSG_UP_TIMER4:
	    				qtimer.updateTimer4UI();
	    				break;
	    			default:
	    				super.handleMessage(msg);
    			}
			}
    	}
    };
    
    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        QtimerService getService() {
            return QtimerService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		
		// Must run before any start or stop call, because those static methods take preferences
		// from this context.
		APP_CONTEXT = this;
	}
	
	/**
	 * Reloads the count even when the timer is not running; the cancel, release and vibrator
	 * cancel happen only for a running timer. No UI message is sent from here.
	 */
	public static void stopTimer1() {
        TIME1 = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer1", -1);
        if (TIMER1 != null) {
        	isTimer1Notify = false;
        	TIMER1.cancel();
            TIMER1 = null;
            if (timer1Mp != null) {
            	timer1Mp.release();
            	timer1Mp = null;
            }
            if (timer1Vibrator != null) {
            	timer1Vibrator.cancel();
            	timer1Vibrator = null;
            }
        }
	}
	
	/**
	 * Same steps as stopTimer1, for slot 2.
	 */
	public static void stopTimer2() {
        TIME2 = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer2", -1);
        if (TIMER2 != null) {
        	isTimer2Notify = false;
        	TIMER2.cancel();
            TIMER2 = null;
            if (timer2Mp != null) {
            	timer2Mp.release();
            	timer2Mp = null;
            }
            if (timer2Vibrator != null) {
            	timer2Vibrator.cancel();
            	timer2Vibrator = null;
            }
        }
	}
	
	/**
	 * Same steps as stopTimer1, for slot 3.
	 */
	public static void stopTimer3() {
        TIME3 = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer3", -1);
        if (TIMER3 != null) {
        	isTimer3Notify = false;
        	TIMER3.cancel();
            TIMER3 = null;
            if (timer3Mp != null) {
            	timer3Mp.release();
            	timer3Mp = null;
            }
            if (timer3Vibrator != null) {
            	timer3Vibrator.cancel();
            	timer3Vibrator = null;
            }
        }
	}
	
	/**
	 * Same steps as stopTimer1, for slot 4.
	 */
	public static void stopTimer4() {
        TIME4 = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer4", -1);
        if (TIMER4 != null) {
        	isTimer4Notify = false;
        	TIMER4.cancel();
            TIMER4 = null;
            if (timer4Mp != null) {
            	timer4Mp.release();
            	timer4Mp = null;
            }
            if (timer4Vibrator != null) {
            	timer4Vibrator.cancel();
            	timer4Vibrator = null;
            }
        }
	}
	
	/**
	 * The count is reloaded before the checks, so calling this on a running timer restarts its
	 * countdown from the full length. An unset preference (-1) starts nothing.
	 */
	public static void startTimer1() {
        TIME1 = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer1", -1);
        if (TIME1 != -1 && TIMER1 == null) {
        	TIMER1 = new Timer();
        	// The first run is immediate and then every 1000 ms: with a 60-second setting the tick
        	// at 0 s leaves 59, the tick at 59 s leaves 0, and the tick at 60 s raises the alarm.
        	TIMER1.schedule(new TimerTask() { 
        		public void run() { 
        			if (TIME1 > 0) { 
        				isTimer1Notify = false;
        				TIME1--; 
        				sendMsg(MSG_UP_TIMER1);
        			} else {
        				// At zero the task keeps running every second; the flag limits the
        				// notification, vibrator and sound to the first such tick.
        				if (APP_CONTEXT != null && !isTimer1Notify) {
        					isTimer1Notify = true;
	        				// The notification shows the configured duration, not the remaining
	        				// count.
	        				setNotify(PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer1", -1));
	        				if (timer1Vibrator == null) {
	    						timer1Vibrator=(Vibrator)APP_CONTEXT.getSystemService(Service.VIBRATOR_SERVICE);
	    					}
	        				if (timer1Mp == null) {
	        					timer1Mp = new MediaPlayer();
	        				}
	        				// TIMER1 is non-null at this point, which is what lets playRingtone
	        				// schedule replays.
	        				playRingtone(timer1Mp, TIMER1, "prefs_timer1_ringtone_uri", timer1Vibrator);
        				}
        			} 
        	  } 
        	}, 0, 1000);
        }
	}
	
	/**
	 * Same as startTimer1 for slot 2, with its own preference keys.
	 */
	public static void startTimer2() {
        TIME2 = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer2", -1);
        if (TIME2 != -1 && TIMER2 == null) {
        	TIMER2 = new Timer();
        	TIMER2.schedule(new TimerTask() { 
        		public void run() { 
        			if (TIME2 > 0) { 
        				isTimer2Notify = false;
        				TIME2--; 
        				sendMsg(MSG_UP_TIMER2);
        			} else {
        				if (APP_CONTEXT != null && !isTimer2Notify) {
        					isTimer2Notify = true;
	        				setNotify(PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer2", -1));
	        				if (timer2Vibrator == null) {
	    						timer2Vibrator=(Vibrator)APP_CONTEXT.getSystemService(Service.VIBRATOR_SERVICE);
	    					}
	        				if (timer2Mp == null) {
	        					timer2Mp = new MediaPlayer();
	        				}
	        				playRingtone(timer2Mp, TIMER2, "prefs_timer2_ringtone_uri", timer2Vibrator);
        				}
        			} 
        	  } 
        	}, 0, 1000);
        }
	}
	
	/**
	 * Same as startTimer1 for slot 3, with its own preference keys.
	 */
	public static void startTimer3() {
        TIME3 = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer3", -1);
        if (TIME3 != -1 && TIMER3 == null) {
        	TIMER3 = new Timer();
        	TIMER3.schedule(new TimerTask() { 
        		public void run() { 
        			if (TIME3 > 0) { 
        				isTimer3Notify = false;
        				TIME3--; 
        				sendMsg(MSG_UP_TIMER3);
        			} else {
        				if (APP_CONTEXT != null && !isTimer3Notify) {
        					isTimer3Notify = true;
	        				setNotify(PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer3", -1));
	        				if (timer3Vibrator == null) {
	    						timer3Vibrator=(Vibrator)APP_CONTEXT.getSystemService(Service.VIBRATOR_SERVICE);
	    					}
	        				if (timer3Mp == null) {
	        					timer3Mp = new MediaPlayer();
	        				}
	        				playRingtone(timer3Mp, TIMER3, "prefs_timer3_ringtone_uri", timer3Vibrator);
        				}
        			} 
        	  } 
        	}, 0, 1000);
        }
	}
	
	/**
	 * Same as startTimer1 for slot 4, with its own preference keys.
	 */
	public static void startTimer4() {
        TIME4 = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer4", -1);
        if (TIME4 != -1 && TIMER4 == null) {
        	TIMER4 = new Timer();
        	TIMER4.schedule(new TimerTask() { 
        		public void run() { 
        			if (TIME4 > 0) { 
        				isTimer4Notify = false;
        				TIME4--; 
        				sendMsg(MSG_UP_TIMER4);
        			} else {
        				if (APP_CONTEXT != null && !isTimer4Notify) {
        					isTimer4Notify = true;
	        				setNotify(PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT).getInt("prefs_timer4", -1));
	        				if (timer4Vibrator == null) {
	    						timer4Vibrator=(Vibrator)APP_CONTEXT.getSystemService(Service.VIBRATOR_SERVICE);
	    					}
	        				if (timer4Mp == null) {
	        					timer4Mp = new MediaPlayer();
	        				}
	        				playRingtone(timer4Mp, TIMER4, "prefs_timer4_ringtone_uri", timer4Vibrator);
        				}
        			} 
        	  } 
        	}, 0, 1000);
        }
	}
	
	/**
	 * Called on a Timer thread; the handler hands the message over to its own thread.
	 */
	private static void sendMsg(int what) {
		Message msg = new Message();
    	msg.what = what;
    	handler.sendMessage(msg);
	}
	
	/**
	 * time is the configured duration in seconds.
	 */
	static void setNotify(int time) {
		Notification notification = new Notification(R.drawable.icon, APP_CONTEXT.getResources().getString(R.string.app_name),
				System.currentTimeMillis());
		Intent notificationIntent = new Intent(APP_CONTEXT, Qtimer.class);
		// A distinct action per call makes each Intent unequal for PendingIntent matching, so each
		// notification gets its own PendingIntent instead of reusing an earlier one.
		notificationIntent.setAction("actionstring" + System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(APP_CONTEXT, 0,
				notificationIntent, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		Formatter formatter = new Formatter();
		String time_up_msg = null;
		// Under one minute only the seconds are shown; otherwise minutes and the remaining
		// seconds, e.g. 45 gives 45, and 125 gives 2 and 5.
		if ((time/60) == 0) {
			time_up_msg = formatter.format(APP_CONTEXT.getResources().getString(R.string.time_up_msg_sec), (time%60)).toString();
		} else {
			time_up_msg = formatter.format(APP_CONTEXT.getResources().getString(R.string.time_up_msg), (time/60),(time%60)).toString();
		}
		notification.setLatestEventInfo(APP_CONTEXT, time_up_msg, "", contentIntent);
		// Auto cancel removes the notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_INSISTENT;
		NotificationManager notificationManager = (NotificationManager)APP_CONTEXT.getSystemService(Service.NOTIFICATION_SERVICE);
		notificationManager.notify(uniqueid++, notification);
	}
    
	/**
	 * Sets the data source on a player that may already have one; a MediaPlayer reused after a
	 * previous alarm is reset to idle first, so its sound plays again. Only stopTimerN releases
	 * the player and clears the field so the next alarm gets a fresh one.
	 */
	static void playRingtone(final MediaPlayer mp, final Timer timer, String key, final Vibrator vibrator) {
		// The vibration setting is read once here and captured by the replay task, so changing it
		// mid-alarm does not affect replays.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(APP_CONTEXT);
		final boolean isVibration = prefs.getBoolean("prefs_is_vibration", false);
		if (isVibration) {
			vibrator.vibrate(Constants.VIBRATE_TIME);
		}
		// The stored value is a path inside the app's assets, opened with openFd; with no value
		// set the alarm is silent apart from any vibration.
		String uri = prefs.getString(key, null);
    	if (uri != null) {
    		//play notify sound
			try {
				AssetFileDescriptor fd = APP_CONTEXT.getAssets().openFd(uri);
				mp.reset();
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
				// MediaPlayer keeps its own copy of the descriptor, so closing it once
				// setDataSource returns does not stop playback.
				fd.close();
				// prepare is synchronous and blocks the calling timer thread until the clip is
				// ready.
				mp.prepare();
				mp.start();
				// The listener is set after start, so a clip shorter than the time it takes to get
				// here still fires it. Each completion schedules one replay one second later on a
				// new Timer, which the replay cancels, and that replay's completion schedules the
				// next, so the sound loops until the player is released. A replay that runs after
				// release throws, and the catch below swallows it.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 

                    public void onCompletion(final MediaPlayer completedPlayer) {

                    	// Replays are scheduled only when a Timer was passed in; with null the
                    	// clip plays once.
                    	if (timer != null) {
                            final Timer replayTimer = new Timer();
                            //The TimerTask to repeat.
                            TimerTask task = new TimerTask() {  
                            	public void run() {
                            		replayTimer.cancel();
                            		Log.d(TAG, "replay");
                            		try {
                            			if (completedPlayer != null) {
                            				completedPlayer.start();
                            			}
                        	    	    if (isVibration && vibrator != null) {
                        					vibrator.vibrate(Constants.VIBRATE_TIME);
                        				}
                            	    } catch (Exception e) {
                            	    	Log.d(TAG, "something wrong " + e.getMessage());
                            	    }
                            	}
                            };
                            replayTimer.schedule(task, 1000);
                    	}
                    } 
	            });
			} catch (IllegalArgumentException e) {
				// Any of these exceptions, including a missing asset, leaves the alarm silent; the
				// notification and vibration have already fired.
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
	}
}
