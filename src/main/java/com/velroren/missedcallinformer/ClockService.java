package com.velroren.missedcallinformer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

/**
 * Owns the static engine that AlarmReceiver speaks through. mTts stays null until onStart runs.
 */
public class ClockService extends Service implements TextToSpeech.OnInitListener{

	Context con = this;
	public static  TextToSpeech mTts;
	
	AlarmReceiver alarm;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (mTts != null)
			mTts.shutdown();
		mTts = new TextToSpeech(this,this);
		if (alarm != null)
			unregisterReceiver(alarm);
		alarm = new AlarmReceiver();
		
		registerReceiver(alarm, new IntentFilter());
	}

	@Override
	public void onDestroy() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		
		if (alarm != null)
			unregisterReceiver(alarm);
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		
		 if (status == TextToSpeech.SUCCESS) {
				int result = mTts.isLanguageAvailable(Locale.UK);
				// Use UK English when it is available
				if (result >= 0) {
					mTts.setLanguage(Locale.UK);
				}

				// Set speech rate
				mTts.setSpeechRate(2);
			}  else if (status == TextToSpeech.ERROR) {
				Toast.makeText(this, "Unable to initialize Text-To-Speech engine", Toast.LENGTH_LONG).show();
			}
		
	}
	
	
}
