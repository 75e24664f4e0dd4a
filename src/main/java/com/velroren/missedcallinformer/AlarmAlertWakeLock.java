/*
 * Only one lock exists for the whole process, kept in a static field. A second acquire before a
 * release is ignored, and release clears the field so the next acquire creates a new lock.
 */
package com.velroren.missedcallinformer;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a partial CPU wake lock while AlarmReceiver speaks, so the phone does not sleep mid
 * announcement.
 */
public class AlarmAlertWakeLock {

	private static PowerManager.WakeLock sCpuWakeLock;

	public static void acquireCpuWakeLock(Context context) {
		// Because of this early return, a single release frees the lock however many times acquire
		// ran.
		if (sCpuWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "missedcallinformer:alarm");
		sCpuWakeLock.acquire();
	}

	public static void releaseCpuLock() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}
}
