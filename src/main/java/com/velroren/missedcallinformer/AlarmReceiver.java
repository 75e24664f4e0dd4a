package com.velroren.missedcallinformer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.provider.CallLog;
import android.speech.tts.TextToSpeech;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Fired by the repeating alarm from MainActivity.SetAlarm. Reads settings row 1 and speaks the
 * count of new missed calls through ClockService.mTts.
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	TextToSpeech ttobj;
	 String TABLE_NAME = "preference";
	 
	 @Override
	    public void onReceive(Context context, Intent intent) {
		 boolean speak = true;
		    String settingsQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
		        		+ "id = \"1\"" ;
		     // The file name is the literal text "MY_PREFS_NAME", not a field. It must match the
		     // name MainActivity opens.
		     SQLiteDatabase db = context.openOrCreateDatabase("MY_PREFS_NAME", Context.MODE_PRIVATE, null);
		     
		     // These defaults apply when row 1 is absent. Volume and pitch are percents. A speech
		     // rate of 50 maps to 1.0 below.
		     float fVolume = 100, pitchVal = 100, speechRateVal = 50;
		     String beforeTxt = "", afterTxt = "",startTimeTxt = "",endTimeTxt = "";
		     boolean enableTime = false;
		     
		     
		      Cursor cursor = db.rawQuery(settingsQuery, null);
		      
		      if(cursor != null && cursor.moveToFirst()) {
		    	  fVolume = cursor.getFloat(cursor.getColumnIndex("volume"));
		    	  pitchVal = cursor.getFloat(cursor.getColumnIndex("pitch"));
		    	  speechRateVal = cursor.getFloat(cursor.getColumnIndex("speech_rate"));
		    	  
		    	  beforeTxt = cursor.getString(cursor.getColumnIndex("before_text"));
		    	  afterTxt = cursor.getString(cursor.getColumnIndex("after_text"));
		    	  if (cursor.getInt(cursor.getColumnIndex("enable_time"))>0) {
			    			 enableTime = true;
			    		 }else {
			    			 enableTime = false;
			    		  }
		    	  
		    	  startTimeTxt = cursor.getString(cursor.getColumnIndex("start_time"));
		    	  endTimeTxt = cursor.getString(cursor.getColumnIndex("end_time"));
		      }
		      
			cursor.close();
			db.close();
			if (enableTime == true) {
				// The window applies only when both times were picked. Otherwise speak stays true.
				if (startTimeTxt.length() > 0 && endTimeTxt.length() > 0) {
					speak = false;
					// Start before end means the window lies inside one day. Speak when
					// start <= now < end.
					if (checkStartEnd(startTimeTxt, endTimeTxt)) {
						if (checkCurTimeGreater(startTimeTxt) && !checkCurTimeGreater(endTimeTxt)) {
							speak = true;		//now between start and end time.
						}
					} else {
						// Otherwise the window wraps midnight. For "22 : 0" to "6 : 0", 23:10 and
						// 3:00 speak and 12:00 stays silent. Equal times also take this branch.
						if ((!checkCurTimeGreater(startTimeTxt) && !checkCurTimeGreater(endTimeTxt)) || (checkCurTimeGreater(startTimeTxt) && checkCurTimeGreater(endTimeTxt))) {
							speak = true;
						}
					}
				}
			}
			
			if (speak) {
				// Speak the missed calls.
				String[] strFields = { CallLog.Calls.CACHED_NAME,
						CallLog.Calls.CACHED_NUMBER_LABEL,
						CallLog.Calls.TYPE };
				// Type 3 is CallLog.Calls.MISSED_TYPE. new=1 keeps only calls not yet
				// acknowledged.
				String strFilter = "type=3 AND new=1";
				Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
						strFilter, null, null);
				c.moveToFirst();
				int missedCallCount = c.getCount();
				c.close();
				if (ClockService.mTts == null) {
					// The engine lives in ClockService: start it, and the next alarm speaks.
					context.startService(new Intent(context, ClockService.class));
				} else if(missedCallCount>0){
				AlarmAlertWakeLock.acquireCpuWakeLock(context);
				  
				  
				    HashMap<String, String> params = new HashMap<String, String>();
				    
				    //volume
				    String volume = Float.toString(fVolume / 100);
				    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
				    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				    int amStreamMusicMaxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				    // With a stream maximum of 15, 100 gives 15 and 50 gives 7 (7.5 truncated).
				    int amVolume = (int) ((amStreamMusicMaxVol / 100f)*fVolume);
				    am.setStreamVolume(AudioManager.STREAM_MUSIC, amVolume, 0);
				    
				    //Text to Speak
				    float pitchValR = pitchVal / 100;
				    // A rate of 50 gives 1.0 (normal) and 100 gives 2.0. Pitch 100 gives 1.0.
				    float speechRateValR = (speechRateVal / 100) * 2;
				    ClockService.mTts.setPitch(pitchValR);
				    ClockService.mTts.setSpeechRate(speechRateValR);
				    
				    String readTxt = "1 missed call";
				    if(missedCallCount > 1){
				    	readTxt = missedCallCount+" missed calls";
				    }
				    // QUEUE_FLUSH drops any utterance still queued on the shared engine.
				    ClockService.mTts.speak(beforeTxt + " " + readTxt + " " + afterTxt, TextToSpeech.QUEUE_FLUSH, params);
				    
			
				 	AlarmAlertWakeLock.releaseCpuLock();
				}
	        }

	    }

	/**
	 * True when the current time is at or after the "H : M" text. The hour ends one character
	 * before ':' and the minutes start two after, so "7 : 5" gives 7 and 5.
	 */
	public boolean checkCurTimeGreater(String dtStart) {
		// Time text has the form "H : M"
		int hour = Integer.parseInt(dtStart.substring(0, dtStart.indexOf(":") - 1));
		int minutes = Integer.parseInt(dtStart.substring(dtStart.indexOf(":") + 2, dtStart.length()));
		int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int curMin = Calendar.getInstance().get(Calendar.MINUTE);
		if (curHour > hour || (curHour == hour && curMin >= minutes)) {
			return true;
		}
		return false;
	}
	// Whether the start time is before the end time
	public boolean checkStartEnd(String dtStart, String dtEnd) {
		// Time text has the form "H : M"
		int startHour = Integer.parseInt(dtStart.substring(0, dtStart.indexOf(":") - 1));
		int endHour = Integer.parseInt(dtEnd.substring(0, dtEnd.indexOf(":") - 1));
		int startMinutes = Integer.parseInt(dtStart.substring(dtStart.indexOf(":") + 2, dtStart.length()));
		int endMinutes = Integer.parseInt(dtEnd.substring(dtEnd.indexOf(":") + 2, dtEnd.length()));
		if (startHour < endHour || (startHour == endHour && startMinutes < endMinutes)) {
			return true;
		}
		return false;
	}
}
