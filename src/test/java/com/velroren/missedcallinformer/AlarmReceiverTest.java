package com.velroren.missedcallinformer;

import static android.provider.CallLog.Calls.INCOMING_TYPE;
import static android.provider.CallLog.Calls.MISSED_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.CallLog;
import android.speech.tts.TextToSpeech;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import phone.CallLogProvider;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void callLog() {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
	}

	// Opens the screen and runs the service it asks for, as the phone does.
	private MainActivity openAndRunService() {
		MainActivity screen = MainActivityTest.open();
		// The intent comes from the one MainActivity started. Running create and then startCommand
		// is what builds ClockService.mTts, which announce() and the alarm test read.
		Robolectric.buildService(ClockService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return screen;
	}

	private String announce() {
		// The old text is cleared first, so a null result means nothing was spoken on this run,
		// not just that nothing changed.
		shadowOf(ClockService.mTts).clearLastSpokenText();
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		return shadowOf(ClockService.mTts).getLastSpokenText();
	}

	private void window(MainActivity screen, String start, String end) {
		screen.switch1.setChecked(true);
		screen.startTime.setText(start);
		screen.endTime.setText(end);
		MainActivityTest.press(screen, "Save");
	}

	@Test
	public void alarmSetByScreenSpeaksNewMissedCallsThroughService() {
		openAndRunService();
		// Only the two rows that are missed and new count. The missed call with new=0 and the
		// incoming call are left out, so the expected count is 2.
		Launcher.call(app, MISSED_TYPE, 1);
		Launcher.call(app, MISSED_TYPE, 1);
		Launcher.call(app, MISSED_TYPE, 0);
		Launcher.call(app, INCOMING_TYPE, 1);
		Launcher.deliverAlarm(app);
		assertEquals("You have  2 missed calls ", shadowOf(ClockService.mTts).getLastSpokenText());
	}

	@Test
	public void countSaysCallOrCallsUnderWakeLockAndNothingWhenNone() {
		openAndRunService();
		assertNull(announce());
		// When there is nothing to say, no wake lock is ever created.
		assertNull(ShadowPowerManager.getLatestWakeLock());

		Launcher.call(app, MISSED_TYPE, 1);
		assertEquals("You have  1 missed call ", announce());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The lock was taken exactly once and was released again after speaking.
		assertEquals(1, shadowOf(lock).getTimesHeld());
		assertFalse(lock.isHeld());

		Launcher.call(app, MISSED_TYPE, 1);
		Launcher.call(app, MISSED_TYPE, 1);
		assertEquals("You have  3 missed calls ", announce());

		// With no engine yet, the alarm starts the service that owns one.
		ClockService.mTts = null;
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		// In this case the receiver asks for ClockService to be started instead of speaking.
		assertEquals(ClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void timeWindowSpeaksOnlyInsideItWithinADayAndAcrossMidnight() {
		MainActivity screen = openAndRunService();
		Launcher.call(app, MISSED_TYPE, 1);
		String spoken = "You have  1 missed call ";
		// Worked example with h=14. The window 14:0 to 15:0 holds now, so it speaks. The window
		// 15:0 to 16:0 does not, so it stays silent. The midnight-crossing window becomes 14:0 to
		// 3:0. With h=9 it would be 21:0 to 10:0, so now falls in its morning part.
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		window(screen, h + " : 0", (h + 1) + " : 0");
		assertEquals(spoken, announce());
		window(screen, (h + 1) + " : 0", (h + 2) + " : 0");
		assertNull(announce());
		// Across midnight: now lies in the evening part (h >= 12) or in the morning part.
		window(screen, (h < 12 ? h + 12 : h) + " : 0", (h < 12 ? h + 1 : h - 11) + " : 0");
		assertEquals(spoken, announce());
		// With h=14 this wraps from 15:0 to 14:0 the next day, covering every hour except the
		// current one, so nothing is said.
		window(screen, (h + 1) + " : 0", h + " : 0");
		assertNull(announce());
	}

	@Test
	public void servicePicksUkEnglishToastsOnErrorAndShutsDown() {
		// Without this the shadow would reject the UK locale, and the language check below would
		// have nothing to compare.
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		// Here the service is built straight away, without any screen, so only its own start-up is
		// tested.
		ServiceController<ClockService> service = Robolectric.buildService(ClockService.class).create().startCommand(0, 1);
		TextToSpeech tts = ClockService.mTts;
		assertTrue(shadowOf(app).getRegisteredReceivers().get(0).getBroadcastReceiver() instanceof AlarmReceiver);
		// A successful init is what sets the language. A later ERROR init only shows the toast.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals("Unable to initialize Text-To-Speech engine", ShadowToast.getTextOfLatestToast());

		// Destroying the service must stop and shut down the engine and unregister the receiver it
		// registered.
		service.destroy();
		assertTrue(shadowOf(tts).isStopped());
		assertTrue(shadowOf(tts).isShutdown());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}
}
