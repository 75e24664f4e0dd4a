/*
 * This runs the whole app path once by hand and prints the result instead of asserting. It opens
 * MainActivity, runs the ClockService the screen asked for, and adds -Dcalls new missed calls. It
 * then fires the alarm the screen set and prints the last spoken text. The static helpers call()
 * and deliverAlarm() are shared with AlarmReceiverTest, so they must stay package-visible.
 */
package com.velroren.missedcallinformer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowView;

import phone.CallLogProvider;

/**
 * Does the phone's part: the launcher opens MainActivity and the screen is printed; then the
 * service the screen asked for runs, -Dcalls=N new missed calls land in the call log, the alarm
 * the screen set goes off, and what was spoken is printed. Not a test: the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This prints the view tree of the opened screen to standard output.
		ShadowView.dump(screen.getWindow().getDecorView());

		Intent service = shadowOf(app).getNextStartedService();
		// There is no started intent when the saved settings switch speaking off, so there is no
		// engine to report on.
		if (service == null) {
			System.out.println("The screen started no service: speaking is switched off.");
			return;
		}
		Robolectric.buildService(ClockService.class, service).create().startCommand(0, 1);

		// The provider is registered only here, before any call is inserted. Inserts made without
		// it would find no call-log provider.
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		// Integer.getInteger reads the system property "calls" and falls back to 3 when it is
		// unset or not a number.
		for (int i = 0; i < Integer.getInteger("calls", 3); i++) {
			call(app, CallLog.Calls.MISSED_TYPE, 1);
		}
		deliverAlarm(app);
		System.out.println("Spoken: " + shadowOf(ClockService.mTts).getLastSpokenText());
	}

	// Puts a call in the call-log stand-in, as the phone's dialer does.
	static void call(Context context, int type, int isNew) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.TYPE, type);
		call.put(CallLog.Calls.NEW, isNew);
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	// Lets the alarm the screen set go off and its broadcast reach AlarmReceiver.
	static void deliverAlarm(Context context) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// This fires the first alarm still scheduled, which is the one the screen set. Idling the
		// main looper then delivers its broadcast, so the receiver has run before the caller reads
		// the spoken text.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(context.getMainLooper()).idle();
	}
}
