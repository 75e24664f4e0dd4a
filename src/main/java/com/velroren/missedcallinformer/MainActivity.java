package com.velroren.missedcallinformer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Settings screen. Speech settings live in SQLite row 1; the interval and the enable flag live in
 * SharedPreferences.
 */
public class MainActivity extends ActionBarActivity {

	private InterstitialAd mInterstitialAd;

    private SharedPreferences.Editor editor;

	Spinner sInterval;
	SeekBar sVolume,pitch,speechRate;
	EditText textBefore,textAfter;
	Switch switch1, switch2;
	LinearLayout row10, fullOptions;
	TextView startTime,endTime;
	SharedPreferences prefs;
	TextToSpeech ttobj;
	
	 String MY_PREFS_NAME = "SharedPreference";
	 String TABLE_NAME = "preference";  
	 AdView adView;
	 boolean enableClock = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Keeps the keyboard closed on launch even though the screen has text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		

		prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
		enableClock = prefs.getBoolean("enable_clock", true);
		// The literal file name is shared with AlarmReceiver, which reads the same table.
		SQLiteDatabase db = openOrCreateDatabase(
				"MY_PREFS_NAME", MODE_PRIVATE, null);

		// Numeric settings go into VARCHAR columns as text. Cursor getInt and getFloat convert
		// them on read.
		String CREATE_MYSETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME + "(" + "id"
				+ " INTEGER PRIMARY KEY, volume VARCHAR, before_text VARCHAR, after_text VARCHAR, enable_time INTEGER, start_time VARCHAR, end_time VARCHAR, pitch VARCHAR,speech_rate VARCHAR)";
		db.execSQL(CREATE_MYSETTINGS_TABLE);
		
		// Seeds the single row once, so later reads and updates on id 1 find it. start_time and
		// end_time stay NULL until the first save.
		if (getPreferenceCount()==0){
			String INSERT_MYSETTINGS_TABLE = "INSERT INTO " + TABLE_NAME + "(id, volume, before_text, after_text, enable_time, pitch,speech_rate) VALUES"
					+ "(1, \"100\", \"You have \", \"\", 0, \"100\",\"50\")";
			db.execSQL(INSERT_MYSETTINGS_TABLE);
		}
		
		db.close();
		// Starts the service and alarm only when enabled and not already running, so the schedule
		// is not reset on every launch.
		if(!isMyServiceRunning(ClockService.class) && enableClock)
		{
			//start service
			startService(new Intent(this, ClockService.class));
			SetAlarm(this);
		}
		setView();
		
		initAd();
	}
	
	private void initAd(){
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	
		 adView = (AdView) this.findViewById(R.id.adView);
		     AdRequest adRequest = new AdRequest.Builder().build();
		     AdRequest adRequest1= new AdRequest.Builder().build();
		     mInterstitialAd.loadAd(adRequest);
		 	adView.loadAd(adRequest1);
		    mInterstitialAd.setAdListener(new AdListener() {
		        @Override
		        public void onAdLoaded() {
		          displayAd();
		        }

			       
		    });    
	}
	private void displayAd() {
	    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) 
	    { 
	    	mInterstitialAd.show(); 
	    	}
	}
	public int  getPreferenceCount() {
		
		 String countQuery = "SELECT  * FROM " + TABLE_NAME;
		 SQLiteDatabase db = openOrCreateDatabase(
					"MY_PREFS_NAME", MODE_PRIVATE, null);
		   Cursor cursor = db.rawQuery(countQuery, null);
		    int cnt = cursor.getCount();
		    cursor.close();
		    db.close();
		    return cnt;
	}
	
	
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	private void setView() {

		sInterval = (Spinner) findViewById(R.id.spinner1);
		sVolume = (SeekBar) findViewById(R.id.seekBar1);
		pitch = (SeekBar) findViewById(R.id.seekBar2);
		speechRate = (SeekBar) findViewById(R.id.seekBar3);
		
		textBefore = (EditText) findViewById(R.id.speakTextBefore);
		textAfter = (EditText) findViewById(R.id.speakTextAfter);
		startTime = (TextView) findViewById(R.id.startTime);
		endTime = (TextView) findViewById(R.id.endTime);
		switch1 = (Switch) findViewById(R.id.switch1);
		switch2 = (Switch) findViewById(R.id.switch2);
		row10 = (LinearLayout) findViewById(R.id.row10);
		fullOptions = (LinearLayout) findViewById(R.id.row11);
		// The interval is a spinner position, and SetAlarm switches on the same index.
		int interval = prefs.getInt("interval", 0);
		
		switch2.setChecked(enableClock);
		if(enableClock){
			fullOptions.setVisibility(View.VISIBLE);
		} else {
			fullOptions.setVisibility(View.GONE);
		}
		
		String settingsQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
        		+ "id = \"1\"" ;
		SQLiteDatabase db = openOrCreateDatabase("MY_PREFS_NAME", MODE_PRIVATE, null);
		
		int iVolume = 100, pitchVal = 100, speechRateVal = 50;
	     String beforeTxt = "", afterTxt = "",startTimeTxt = "",endTimeTxt = "";
	     boolean enableTime = false;
		 Cursor cursor = db.rawQuery(settingsQuery, null);
      if(cursor != null && cursor.moveToFirst()) {
    	  iVolume = cursor.getInt(cursor.getColumnIndex("volume"));
    	  pitchVal = cursor.getInt(cursor.getColumnIndex("pitch"));
    	  speechRateVal = cursor.getInt(cursor.getColumnIndex("speech_rate"));
    	  beforeTxt = cursor.getString(cursor.getColumnIndex("before_text"));
    	  afterTxt = cursor.getString(cursor.getColumnIndex("after_text"));
    	  if (cursor.getInt(cursor.getColumnIndex("enable_time"))>0) {
    			 enableTime = true;
    		 }else{
    			 enableTime = false;
    		  }
    	  startTimeTxt = cursor.getString(cursor.getColumnIndex("start_time"));
    	  endTimeTxt = cursor.getString(cursor.getColumnIndex("end_time"));
      }
		cursor.close();
		db.close();
		
		// The seek bars show the stored percents directly.
		sVolume.setProgress(iVolume);
		pitch.setProgress(pitchVal);
		speechRate.setProgress(speechRateVal);
		textBefore.setText(beforeTxt);
		textAfter.setText(afterTxt);
		switch1.setChecked(enableTime);
		
		
		
		if (enableTime == false) {
			row10.setVisibility(View.GONE);
		} else {
			row10.setVisibility(View.VISIBLE);
		}
		startTime.setText(startTimeTxt);
		endTime.setText(endTimeTxt);
		sInterval.setSelection(interval);
		setTimePicker();
		
		// testAudio uses this engine. Before onInit succeeds, it uses the default language.
		ttobj = new TextToSpeech(getApplicationContext(), 
			      new TextToSpeech.OnInitListener() {

			    @Override
			    public void onInit(int status) {

			    	if (status == TextToSpeech.SUCCESS) {
						int result = ttobj.isLanguageAvailable(Locale.UK);
						
						if (result >= 0) {
							ttobj.setLanguage(Locale.UK);
						}
						
					}  else if (status == TextToSpeech.ERROR) {
						Toast.makeText(MainActivity.this, "Unable to initialize Text-To-Speech engine", Toast.LENGTH_LONG).show();
					}
			     }
			});
	
	}
	
	
	@Override
	public void onDestroy() {
		if (ttobj != null) {
			ttobj.stop();
			ttobj.shutdown();
		}
		
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	@Override
	public void onPause() {
	    if (adView != null) {
	     adView.pause();
	    }
	    super.onPause();
	}
	@Override
	public void onResume() {
	    super.onResume();
	    if (adView != null) {
	     adView.resume();
	    }
	}

	public void setTimePicker() {
		
		switch1.setOnClickListener(new View.OnClickListener() {
			
			@Override
            public void onClick(View v) {
                if(!switch1.isChecked()) {
                	row10.setVisibility(View.GONE);
                } else {
                	row10.setVisibility(View.VISIBLE);
                }
              }
         });
		switch2.setOnClickListener(new View.OnClickListener() {
			
			@Override
            public void onClick(View v) {
                if(!switch2.isChecked()) {
                	fullOptions.setVisibility(View.GONE);
                } else {
                	fullOptions.setVisibility(View.VISIBLE);
                }
              }
         });		
		startTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar mcurrentTime = Calendar.getInstance();
				int hour, minute;

				String startTimeTxt = startTime.getText().toString();

				if(startTimeTxt.length() == 0 ) {
					hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
					minute = mcurrentTime.get(Calendar.MINUTE);
				} else {
					hour = getHour(startTimeTxt);
					minute = getMinutes(startTimeTxt);
				}
				TimePickerDialog mTimePicker;
				mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
						// Stored as "H : M" without zero padding, so 7:05 becomes "7 : 5".
						// getHour, getMinutes and AlarmReceiver parse exactly this shape.
						startTime.setText(selectedHour+" : "+selectedMinute);
					}
				}, hour, minute, true);//Yes 24 hour time
				mTimePicker.setTitle("Select Time");
				mTimePicker.show();
				
			}
		});
		
		endTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar mcurrentTime = Calendar.getInstance();
				int hour, minute;

				String endTimeTxt = endTime.getText().toString();

				if(endTimeTxt.length() == 0 ) {
					hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
					minute = mcurrentTime.get(Calendar.MINUTE);
				} else {
					hour = getHour(endTimeTxt);
					minute = getMinutes(endTimeTxt);
				}
				TimePickerDialog mTimePicker;
				mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
						endTime.setText(selectedHour+" : "+selectedMinute);
					}
				}, hour, minute, true);//Yes 24 hour time
				mTimePicker.setTitle("Select Time");
				mTimePicker.show();
				
			}
		});
	}
	
	/**
	 * Takes the text before " :". For example, "13 : 45" gives 13. Other shapes throw
	 * NumberFormatException.
	 */
	public int getHour(String dtStart) {
		// Time text has the form "H : M"
		int hour = Integer.parseInt(dtStart.substring(0, dtStart.indexOf(":") - 1));
		return hour;
	}
	/**
	 * Takes the text two characters past ':'. For example, "13 : 45" gives 45.
	 */
	public int getMinutes(String dtStart) {
		// Time text has the form "H : M"
		int minutes = Integer.parseInt(dtStart.substring(dtStart.indexOf(":") + 2, dtStart.length()));
		return minutes;
	}

    /**
     * Previews speech with the on-screen values, whether or not they are saved, using a fixed
     * sample count.
     */
    public void testAudio(View view) {
    	float fVolume = sVolume.getProgress();
    			
    	
    		    float pitchVal = ((float)(pitch.getProgress())) / 100;
    		    // Same mapping as AlarmReceiver: progress 50 gives rate 1.0 and pitch 100 gives
    		    // 1.0.
    		    float speechRateVal = (((float)speechRate.getProgress()) / 100) * 2;
    		   
    		    
    		    ttobj.setPitch(pitchVal);
    		    ttobj.setSpeechRate(speechRateVal);
    		    
    		    String beforeTxt = textBefore.getText().toString();
    		    String afterTxt = textAfter.getText().toString();
    		    String readTxt = "2 missed calls";
    		    
    		    HashMap<String, String> params = new HashMap<String, String>();
			    
			    //volume
			    String volume = Float.toString(fVolume / 100);
			    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
			    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			    int amStreamMusicMaxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			    // A stream maximum of 15 with progress 60 gives 9.
			    int amVolume = (int) ((amStreamMusicMaxVol / 100f)*fVolume);
			    am.setStreamVolume(AudioManager.STREAM_MUSIC, amVolume, 0);
			    
    		    ttobj.speak(beforeTxt + " " + readTxt + " " + afterTxt, TextToSpeech.QUEUE_FLUSH, params);
    
    }
	
	public void saveSettings(View view) {
		// Cancelling and stopping first means a cleared switch2 leaves neither the alarm nor the
		// service running.
		CancelAlarm(this);
		stopService(new Intent(this, ClockService.class));
		 editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
		
		 int interval = sInterval.getSelectedItemPosition();
		 int volume = sVolume.getProgress();
		 int pitchVal = pitch.getProgress();
		 int speechRateVal = speechRate.getProgress();
		 String beforeTxt = textBefore.getText().toString();
		 String afterTxt = textAfter.getText().toString();
		 int enableTime = 1;
		 if (switch2.isChecked()) {
			 editor.putBoolean("enable_clock", true);
			 fullOptions.setVisibility(View.VISIBLE);
			} else {
				editor.putBoolean("enable_clock", false);
				fullOptions.setVisibility(View.GONE);
			}
		 if(!switch1.isChecked()) {
         	row10.setVisibility(View.GONE);
         	enableTime=0;
         } else {
         	row10.setVisibility(View.VISIBLE);
         	enableTime=1;
         }
		 
		 String startTimeTxt = startTime.getText().toString();
		 String endTimeTxt = endTime.getText().toString();
		 
		 
		 
		 SQLiteDatabase db = openOrCreateDatabase("MY_PREFS_NAME", MODE_PRIVATE, null);
		 String update = "UPDATE preference SET volume = ?,";
		 update += " before_text = ?,";
		 update += " after_text = ?,";
		 update += " enable_time = ?,";
		 update += " start_time = ?,";
		 update += " end_time = ?,";
		 update += " pitch = ?,";
		 update += " speech_rate = ?";
		 update += " WHERE id = 1";
		
		 // Numbers are bound as strings to match the text columns read back elsewhere.
		 db.execSQL(update, new Object[] { String.valueOf(volume), beforeTxt, afterTxt,
				 String.valueOf(enableTime), startTimeTxt, endTimeTxt,
				 String.valueOf(pitchVal), String.valueOf(speechRateVal) });
		
		 db.close();
		 
		editor.putInt("interval", interval);
		editor.putInt("volume", volume);
		// The interval must be committed before SetAlarm below, because SetAlarm reads it from
		// preferences.
		editor.commit();
		
		if (switch2.isChecked()) {
			SetAlarm(this);
			startService(new Intent(this, ClockService.class));
		}
		Toast.makeText(this, "Saved successfully....", Toast.LENGTH_SHORT).show();
	}

	public void SetAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmReceiver.class);
		// Request code 0 and this explicit intent must match CancelAlarm so that cancel finds this
		// alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		Calendar cal = Calendar.getInstance();
		// Seconds are zeroed, so the first trigger time is already past and AlarmManager fires at
		// once.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
		int intervalSet = prefs.getInt("interval", 0);
		int timeInterval;
		
		/*
		 * "5 Minutes"
		 */
		switch (intervalSet) {
		case 0:
			timeInterval = 1000 * 60 * 5;
			break;
		case 1:
			timeInterval = 1000 * 60 * 10;
			break;
		case 2:
			timeInterval = 1000 * 60 * 15;
			break;
		case 3:
			timeInterval = 1000 * 60 * 30;
			break;
		case 4:
			timeInterval = 1000 * 60 * 60;
			break;
		case 5:
			timeInterval = 1000 * 60 * 60 * 12;
			break;
		case 6:
			// 86,400,000 ms still fits in an int.
			timeInterval = 1000 * 60 * 60 * 24;
			break;
		default:
			timeInterval = 1000 * 60 * 1;
		}

		// RTC_WAKEUP fires even while the device sleeps.
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), timeInterval, pi);
	}
	
	public void CancelAlarm(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Must equal the PendingIntent from SetAlarm (same component, request code 0); otherwise
		// nothing is cancelled.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
