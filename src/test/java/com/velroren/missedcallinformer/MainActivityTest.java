/*
 * These tests cover MainActivity: what it shows on first launch, its switches and time picker, and
 * what Save, Test and the alarm methods do. They read the saved values back by opening a fresh
 * screen, so each reopen goes through the same preferences file. The static open, press and fill
 * helpers are also used by AlarmReceiverTest.
 */
package com.velroren.missedcallinformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the shadow of the app's AlarmManager. It records every alarm the screen schedules or
	 * cancels, which is what the alarm checks read.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	static MainActivity open() {
		// setup() runs the activity through create, start, resume and visible, so anything the
		// screen does on launch has already happened.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Clicks the button with this text, so its android:onClick in the layout is what runs.
	static void press(MainActivity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Only the first view whose text matches is clicked, so the text passed in must pick out
		// the intended button.
		found.get(0).performClick();
	}

	static void fill(MainActivity screen, int volume, int pitch, int rate, String before, String after) {
		screen.sVolume.setProgress(volume);
		screen.pitch.setProgress(pitch);
		screen.speechRate.setProgress(rate);
		screen.textBefore.setText(before);
		screen.textAfter.setText(after);
	}

	private String nextStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		// This returns null when nothing was started, so tests can assert that no service ran.
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void firstLaunchShowsSeededRowStartsServiceAndSetsAlarm() {
		MainActivity screen = open();
		// These are the defaults of the seeded row on first launch: volume 100, pitch 100, rate 50
		// and a prefix of "You have ".
		assertEquals(100, screen.sVolume.getProgress());
		assertEquals(100, screen.pitch.getProgress());
		assertEquals(50, screen.speechRate.getProgress());
		assertEquals("You have ", screen.textBefore.getText().toString());
		assertTrue(screen.switch2.isChecked());
		assertEquals(View.VISIBLE, screen.fullOptions.getVisibility());
		assertEquals(View.GONE, screen.row10.getVisibility());
		assertEquals(ClockService.class.getName(), nextStartedService());
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Interval position 0 on first launch gives 5 minutes, which is 300000 ms, repeating as an
		// RTC_WAKEUP alarm.
		assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
		// The pending intent must name AlarmReceiver, or the fired alarm would never reach the
		// code that speaks.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void launchWithSpeakingOffStartsNothingAndHidesOptions() {
		// Writing "enable_clock" false into the "SharedPreference" file before launch is what
		// turns speaking off.
		app.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).edit().putBoolean("enable_clock", false).commit();
		MainActivity screen = open();
		assertFalse(screen.switch2.isChecked());
		assertEquals(View.GONE, screen.fullOptions.getVisibility());
		assertNull(nextStartedService());
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void switchesShowAndHideTheirPanels() {
		MainActivity screen = open();
		screen.switch1.performClick();
		assertEquals(View.VISIBLE, screen.row10.getVisibility());
		screen.switch1.performClick();
		assertEquals(View.GONE, screen.row10.getVisibility());
		screen.switch2.performClick();
		assertEquals(View.GONE, screen.fullOptions.getVisibility());
		screen.switch2.performClick();
		assertEquals(View.VISIBLE, screen.fullOptions.getVisibility());
	}

	@Test
	public void timePickerIs24HourWritesHourAndMinuteAndStartsFromThem() {
		MainActivity screen = open();
		screen.startTime.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(picker).getIs24HourView());
		picker.updateTime(7, 5);
		// Confirming the dialog writes hour and minute without zero padding, so 7 and 5 become "7
		// : 5".
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("7 : 5", screen.startTime.getText().toString());

		screen.startTime.performClick();
		ShadowTimePickerDialog next = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
		// When the picker is reopened it starts from the text the field now holds.
		assertEquals(7, next.getHourOfDay());
		assertEquals(5, next.getMinute());
	}

	@Test
	public void optionsMenuIsInflated() {
		MainActivity screen = open();
		// Idling the main looper lets the menu inflation run, which happens after setup returns.
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar bar = (Toolbar) screen.findViewById(R.id.action_bar);
		assertNotNull(bar.getMenu().findItem(R.id.action_settings));
	}

	@Test
	public void saveStoresScreenValuesAndReschedules() {
		MainActivity screen = open();
		// Position 3 in the interval table is 30 minutes, which the check after Save expects as
		// 1800000 ms.
		screen.sInterval.setSelection(3);
		fill(screen, 60, 80, 70, "Hey,", "today");
		screen.switch1.setChecked(true);
		screen.startTime.setText("22 : 0");
		screen.endTime.setText("6 : 30");
		// The start recorded at launch is cleared, so the start checked below can only come from
		// Save.
		shadowOf(app).clearStartedServices();
		press(screen, "Save");
		assertEquals("Saved successfully....", ShadowToast.getTextOfLatestToast());
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(30 * 60 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());
		// Save stops the running service and then starts it again, so the new settings are picked
		// up.
		assertEquals(ClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(ClockService.class.getName(), nextStartedService());

		MainActivity again = open();
		assertEquals(3, again.sInterval.getSelectedItemPosition());
		assertEquals(60, again.sVolume.getProgress());
		assertEquals(80, again.pitch.getProgress());
		assertEquals(70, again.speechRate.getProgress());
		assertEquals("Hey,", again.textBefore.getText().toString());
		assertEquals("today", again.textAfter.getText().toString());
		assertTrue(again.switch1.isChecked());
		assertEquals("22 : 0", again.startTime.getText().toString());
		assertEquals("6 : 30", again.endTime.getText().toString());

		shadowOf(app).clearStartedServices();
		again.switch2.setChecked(false);
		again.switch1.setChecked(false);
		again.sVolume.setProgress(20);
		press(again, "Save");
		// With speaking switched off, Save cancels the alarm and starts no service. It still saves
		// the other values, as the volume of 20 read back shows.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(nextStartedService());

		MainActivity last = open();
		assertFalse(last.switch2.isChecked());
		assertFalse(last.switch1.isChecked());
		assertEquals(View.GONE, last.fullOptions.getVisibility());
		assertEquals(20, last.sVolume.getProgress());
	}

	@Test
	public void previewSpeaksUnsavedValues() {
		MainActivity screen = open();
		fill(screen, 60, 50, 100, "Hello", "waiting");
		press(screen, "Test");
		// The preview speaks the unsaved prefix and suffix around a fixed count of 2.
		assertEquals("Hello 2 missed calls waiting", shadowOf(screen.ttobj).getLastSpokenText());
		Bundle engine = ReflectionHelpers.getField(screen.ttobj, "mParams");
		// The engine stores pitch and rate multiplied by 100. A pitch bar at 50 gives 50, meaning
		// 0.5, and a rate bar at 100 gives 200, meaning 2.0.
		assertEquals(50, engine.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals(200, engine.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		// A volume bar at 60 is set on the music stream as level 9.
		assertEquals(9, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void eachIntervalPositionGivesItsPeriodAndCancelRemovesIt() {
		MainActivity screen = open();
		// Each index is a spinner position: for example position 4 is 60 minutes and position 6 is
		// 1440 minutes.
		long[] minutes = { 5, 10, 15, 30, 60, 12 * 60, 24 * 60 };
		for (int position = 0; position < minutes.length; position++) {
			app.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).edit().putInt("interval", position).commit();
			// SetAlarm reads the interval position from preferences, so the value just committed
			// decides the period.
			screen.SetAlarm(app);
			assertEquals(1, alarms.getScheduledAlarms().size());
			assertEquals(minutes[position] * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());
			screen.CancelAlarm(app);
			// Cancelling must leave no alarm behind, or the size check on the next loop would see
			// 2.
			assertTrue(alarms.getScheduledAlarms().isEmpty());
		}
	}
}
