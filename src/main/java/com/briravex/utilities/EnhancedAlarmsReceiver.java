/*
 * Keeps an in-memory table of pending alarms and a list of observers, both static and each guarded
 * by its own lock. scheduleAtTime stores each alarm with an elapsed-realtime due time and
 * registers a wakeup broadcast with AlarmManager. When any such broadcast arrives, onReceive
 * removes every alarm that is already due and passes it to the observers registered for its
 * action. A broadcast for which no observer was called is handed to Main.onNotNotifiedAlarm.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.briravex.toggle3g.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnhancedAlarmsReceiver extends BroadcastReceiver {
	/**
	 * Milliseconds: a request due less than MIN_DELTA_TIME from now is moved to DEFAULT_DELTA_TIME
	 * from now.
	 */
	private static final long MIN_DELTA_TIME = 10000l;
	private static final long DEFAULT_DELTA_TIME = 10000l;
	
	private static final String EXTRA_ACTION = "action";
	/**
	 * Extras put on each alarm intent: the observer action and the per-alarm id, which is also the
	 * PendingIntent request code.
	 */
	private static final String EXTRA_INTERNAL_IDENTIFIER = "gid";
	
	private static final String ACTION_ALARM_SCHEDULED = EnhancedAlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";
	
	/**
	 * Read at dispatch and at scheduling time, so a change affects only later broadcasts or later
	 * schedule calls.
	 */
	private static boolean iUseWakeLock = false;
	private static boolean iSetExactAlarms = true;
	private static final List<EnhancedAlarmObserverData> iObservers = new ArrayList<EnhancedAlarmObserverData>();
	private static final List<AlarmData> iAlarmsData = new ArrayList<AlarmData>();
	/**
	 * Incremented under the iAlarmsData lock, so each scheduled alarm gets its own request code.
	 */
	private static int iLastGID = 0;
	
	/**
	 * Calls each observer whose action list contains the action, walking from the end, and returns
	 * true if at least one was called. Observers run with iObservers locked and, when reached from
	 * the broadcast, with iAlarmsData locked too.
	 */
	private static boolean onReceive(Context context, String action, Object object) {
		synchronized (iObservers) {
			boolean observers_notified = false;
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Received event '%s' at %s", action, DateTimeUtilities.getNowString()));
			for (int i = iObservers.size()-1;i >= 0; i -= 1) {
				EnhancedAlarmObserverData observer_data = iObservers.get(i);
				if (observer_data.observes(action)) {
					LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Calling observer code for event '%s'", action));
					observers_notified = true;
					observer_data.notify(action, object);
				}
			}
			return observers_notified;
		}
	}

	private static boolean onReceive(Context context, AlarmData alarm_data) { return onReceive(context, alarm_data.action, alarm_data.object); }
	
	/**
	 * Dispatches every stored alarm whose due time has passed, not only the one named by the
	 * intent extras, so alarms that come due together are handled by whichever broadcast arrives
	 * first.
	 */
	public void onReceive(Context context, Intent intent) {
		synchronized (iAlarmsData) {
			PowerManager.WakeLock wakelock = null;
			// When enabled, the partial wake lock keeps the CPU running through dispatch and is
			// released in finally even if an observer throws.
			if (iUseWakeLock) wakelock = WakeLockUtilities.acquire(context, PowerManager.PARTIAL_WAKE_LOCK, EnhancedAlarmsReceiver.class.getName());
			try {
				LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
				boolean was_received = false;
				// Uses elapsedRealtime because each stored due time is on that clock, matching
				// ELAPSED_REALTIME_WAKEUP.
				long now = SystemClock.elapsedRealtime();
				// Walking backwards keeps remove(i) from shifting alarms not yet checked. The call
				// stands before the ||, so every due alarm is removed and dispatched even after an
				// earlier one was delivered.
				for (int i = iAlarmsData.size()-1;i >= 0; i -= 1)
					if (iAlarmsData.get(i).when <= now)
						was_received = onReceive(context, iAlarmsData.remove(i)) || was_received;
				// Also reached when due alarms existed but none of their actions had an observer.
				if (! was_received) Main.onNotNotifiedAlarm(context, intent.getStringExtra(EXTRA_ACTION), System.currentTimeMillis());
			} catch (Exception e) { LogUtilities.show(EnhancedAlarmsReceiver.class, e); }
			finally { if (wakelock != null) WakeLockUtilities.release(wakelock); }
		}
	}
	
	/**
	 * Observers are matched by identity, so a second call for the same observer merges the new
	 * actions into its entry, skipping nulls and duplicates. A null observer or an empty array
	 * does nothing.
	 */
	public static void addObserver(EnhancedAlarmObserver observer, String[] actions) {
		if (observer != null && actions != null && actions.length > 0) {
			synchronized (iObservers) {
				boolean observer_added = false;
				for (int i = iObservers.size()-1;i >= 0;i -= 1) {
					EnhancedAlarmObserverData observer_data = iObservers.get(i);
					if (observer_data.observer == observer) {
						observer_added = true;
						observer_data.add(actions);
						break;
					}
				}
				if (! observer_added) iObservers.add(new EnhancedAlarmObserverData(observer, actions));
			}
		}
	}

	public static void addObserver(EnhancedAlarmObserver observer, String action) { addObserver(observer, new String[] {action}); }

	/**
	 * Drops one action and removes the observer's entry only once no actions remain in it.
	 */
	public static void removeObserver(EnhancedAlarmObserver observer, String action) {
		synchronized (iObservers) {
			for (int i = iObservers.size()-1;i >= 0;i -= 1) {
				EnhancedAlarmObserverData observer_data = iObservers.get(i);
				if (observer_data.observer == observer && observer_data.delete(action)) {
					iObservers.remove(i);
					break;
				}
			}
		}
	}
	
	public static void removeObserver(EnhancedAlarmObserver observer) {
		synchronized (iObservers) {
			for (int i = iObservers.size()-1;i >= 0;i -= 1) {
				EnhancedAlarmObserverData observer_data = iObservers.get(i);
				if (observer_data.observer == observer) {
					iObservers.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Turns the wall-clock target into an offset from now, then into an elapsed-realtime due time,
	 * so later clock changes do not move the alarm. Example: now plus 60000 gives elapsedRealtime
	 * plus 60000, while now plus 3000, or a past time, becomes elapsedRealtime plus 10000. A null
	 * action schedules nothing.
	 */
	public static void scheduleAtTime(Context context, String action, Object object, long when) {
		if (action != null)
			synchronized (iAlarmsData) {
				long now = System.currentTimeMillis();
				long delta = when - now;
				if (delta < MIN_DELTA_TIME) {
					delta = DEFAULT_DELTA_TIME;
					LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Updating schedule time for '%s' due to is set to the past", action));
				}
				AlarmData alarm_data = new AlarmData(++iLastGID, action, object, SystemClock.elapsedRealtime() + delta);
				iAlarmsData.add(alarm_data);
				alarm_data.schedule(context);
			}
	}
	
	/**
	 * time is a delay in milliseconds from now.
	 */
	public static void schedule(Context context, String action, Object object, long time) {
		scheduleAtTime(context, action, object, System.currentTimeMillis() + time);
	}

	/**
	 * Removes every stored alarm with this action and cancels its PendingIntent. A null action
	 * matches nothing.
	 */
	public static void cancel(Context context, String action) {
		synchronized (iAlarmsData) {
			for (int i = iAlarmsData.size()-1;i >= 0; i -= 1) {
				AlarmData alarm_data = iAlarmsData.get(i);
				if (alarm_data.action.equals(action)) {
					iAlarmsData.remove(i);
					alarm_data.cancel(context);
				}
			}
		}
	}

	public static void cancel(Context context, String[] actions) {
		if (actions != null)
			for (String action : actions)
				cancel(context, action);
	}

	/**
	 * True while an alarm for the action is stored, that is, scheduled and not yet dispatched or
	 * cancelled.
	 */
	public static boolean hasPendingAlarms(Context context, String action) {
		synchronized (iAlarmsData) {
			for (int i = iAlarmsData.size()-1;i >= 0;i -= 1)
				if (iAlarmsData.get(i).action.equals(action))
					return true;
		}
		return false;
	}
	
	public static void setUseWakeLocks(boolean use_wake_lock) { iUseWakeLock = use_wake_lock; }
	
	public static void setExactAlarms(boolean set_exact_alarms) { iSetExactAlarms = set_exact_alarms; }
	
	public static interface EnhancedAlarmObserver {
		public void onAlarm(String action, Object object);
	}
	
	private static class EnhancedAlarmObserverData {
		private final EnhancedAlarmObserver observer;
		private final List<String> actions = new ArrayList<String>();
		
		EnhancedAlarmObserverData(EnhancedAlarmObserver _observer, String[] _actions) {
			observer = _observer;
			Collections.addAll(actions, _actions);
		}
		
		public boolean observes(String action) { return actions.contains(action); }
		
		public void notify(String action, Object object) { observer.onAlarm(action, object); }
		
		/**
		 * Always returns true.
		 */
		public boolean add(String[] _actions) {
			if (_actions != null)
				synchronized (actions) {
					for (String action : _actions)
						if (action != null)
							if (! actions.contains(action))
								actions.add(action);
				}
			return true;
		}
		
            /**
             * Returns true when the list is empty after the removal, which tells removeObserver to
             * drop the entry.
             */
            public boolean delete(String action) {
			synchronized (actions) {
                actions.remove(action);
                return actions.isEmpty();
            }
		}
	}
	
	private static class AlarmData {
		public final int gid;
		public final String action;
		public final Object object;
		/**
		 * An elapsedRealtime timestamp in milliseconds.
		 */
		public long when;
		
		AlarmData(int _gid, String _action, Object _object, long _when){
			gid = _gid;
			action = _action;
			object = _object;
			when = _when;
		}
		
		/**
		 * Using gid as the request code keeps alarms with the same action from sharing one
		 * PendingIntent. cancel rebuilds this same intent so that AlarmManager matches the
		 * registered one.
		 */
		private PendingIntent getPendingIntent(Context context) {
			Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
			intent.setAction(ACTION_ALARM_SCHEDULED);
			intent.putExtra(EXTRA_ACTION, action);
			intent.putExtra(EXTRA_INTERNAL_IDENTIFIER, gid);
			return PendingIntent.getBroadcast(context, gid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		@SuppressLint("NewApi")
		public void schedule(Context context) {
			// Exact alarms use setExactAndAllowWhileIdle on API 23 and up, and setExact on API 19
			// to 22. Otherwise, or when exact alarms are off, set is used, which the system may
			// defer from API 19 on.
			if (iSetExactAlarms && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				AlarmManager alarm_manager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
				alarm_manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, when,getPendingIntent(context));
			} else if (iSetExactAlarms && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				AlarmManager alarm_manager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
				alarm_manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when,getPendingIntent(context));
			} else {
				AlarmManager alarm_manager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
				alarm_manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when,getPendingIntent(context));
			}
			// The log converts the elapsed-realtime due time to wall-clock time by adding its
			// offset from elapsedRealtime to currentTimeMillis.
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Added %s alarm identified by %s to be scheduled in %d seconds, at %s (now is %s)", (iSetExactAlarms) ? "exact" : "inexact", action, ((when - SystemClock.elapsedRealtime()) / 1000), DateTimeUtilities.getTimeString(System.currentTimeMillis() + when - SystemClock.elapsedRealtime()), DateTimeUtilities.getNowString()));
		}

		public void cancel(Context context) {
			AlarmManager alarm_manager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
			alarm_manager.cancel(getPendingIntent(context));
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Cancelled alarm identified by %s", action));
		}
	}
}
