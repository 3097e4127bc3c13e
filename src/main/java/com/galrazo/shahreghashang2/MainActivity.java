/*
 * Shows the home grid of category buttons and social links; while online, each category opens
 * FirstPageActivity at its own page. At start it schedules an hourly alarm for NewMovieReceiver
 * and fetches a notice line from the server in the background. That line is kept in the app file
 * temp.dt, and after its "b" token it holds one flag per category. Flags that are not "0" make the
 * matching marker image blink, and tapping that category clears its flag in the file through
 * saveBFile. readData, readFromFile and saveBFile share the _temp, _fread, _fwrite and
 * _returnString fields.
 */
package com.galrazo.shahreghashang2;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Only isConnected sets this, and onClick and readData read it right after calling that
	 * method.
	 */
	private boolean _connected = false;
	private ImageButton _film, _funtv, _serial, _musicvideo, _cartoon, _topmovie, _sport,
	_exchange, _educational, _turism, _upload, _music, _close, _privacy;
	private ImageButton _twitter, _facebook, _insta, _telegram, _share;
	private Intent _intent, _newIntent;
	private boolean _onoff = false;
	private File _temp;
	private BufferedReader _fread;
	private BufferedWriter _fwrite;
	String _returnString;
	private String _notifyLine;
	/**
	 * Marker images, animators and blink flags share the indexes 0 to 11, in the order of the
	 * category cases in onClick, with film at 0 and music at 11.
	 */
	private ImageView[] _newImage = new ImageView[12];
	private ObjectAnimator[] _anim = new ObjectAnimator[12];
	private boolean[] _subanim = {false, false, false, false, false, false,
			false, false, false, false, false, false};
	/**
	 * Created on the first online readData call; once it is non-null, the next call reads its
	 * result instead of starting another fetch.
	 */
	private ReadData _readData;
	private String _keptLine;
	String[] _tokens;
	
	private static final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
			| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(flags);
		StartAppSDK.init(MainActivity.this, "YOUR_STARTAPP_APP_ID", false);
		StartAppAd.disableSplash();
		setContentView(R.layout.activity_main);
		_film = (ImageButton) findViewById(R.id.film);
		_funtv = (ImageButton) findViewById(R.id.funtv);
		_serial = (ImageButton) findViewById(R.id.serial);
		_musicvideo = (ImageButton) findViewById(R.id.musicvideo);
		_cartoon = (ImageButton) findViewById(R.id.cartoon);
		_topmovie = (ImageButton) findViewById(R.id.topmovie);
		_sport = (ImageButton) findViewById(R.id.sport);
		_exchange = (ImageButton) findViewById(R.id.exchange);
		_educational = (ImageButton) findViewById(R.id.educational);
		_turism = (ImageButton) findViewById(R.id.turism);
		_upload = (ImageButton) findViewById(R.id.upload);
		_music = (ImageButton) findViewById(R.id.music);
		_newImage[0] = (ImageView) findViewById(R.id.imageView01);
		_newImage[1] = (ImageView) findViewById(R.id.imageView02);
		_newImage[2] = (ImageView) findViewById(R.id.imageView03);
		_newImage[3] = (ImageView) findViewById(R.id.imageView04);
		_newImage[4] = (ImageView) findViewById(R.id.imageView05);
		_newImage[5] = (ImageView) findViewById(R.id.imageView06);
		_newImage[6] = (ImageView) findViewById(R.id.imageView07);
		_newImage[7] = (ImageView) findViewById(R.id.imageView08);
		_newImage[8] = (ImageView) findViewById(R.id.imageView09);
		_newImage[9] = (ImageView) findViewById(R.id.imageView10);
		_newImage[10] = (ImageView) findViewById(R.id.imageView11);
		_newImage[11] = (ImageView) findViewById(R.id.imageView12);
		_close = (ImageButton) findViewById(R.id.close);
		_privacy = (ImageButton) findViewById(R.id.privacy);
		_twitter = (ImageButton) findViewById(R.id.twiter);
		_facebook = (ImageButton) findViewById(R.id.facebook);
		_insta = (ImageButton) findViewById(R.id.insta);
		_telegram = (ImageButton) findViewById(R.id.telegram);
		_share = (ImageButton) findViewById(R.id.share);
		_film.setOnClickListener(this);
		_funtv.setOnClickListener(this);
		_serial.setOnClickListener(this);
		_musicvideo.setOnClickListener(this);
		_cartoon.setOnClickListener(this);
		_topmovie.setOnClickListener(this);
		_sport.setOnClickListener(this);
		_exchange.setOnClickListener(this);
		_educational.setOnClickListener(this);
		_turism.setOnClickListener(this);
		_upload.setOnClickListener(this);
		_music.setOnClickListener(this);
		_close.setOnClickListener(this);
		_privacy.setOnClickListener(this);
		_twitter.setOnClickListener(this);
		_facebook.setOnClickListener(this);
		_insta.setOnClickListener(this);
		_telegram.setOnClickListener(this);
		_share.setOnClickListener(this);
		// One intent is reused for every category, and each click overwrites its "firstpage" extra
		// before starting it.
		_newIntent = new Intent(getApplicationContext(), FirstPageActivity.class);
		// scheduleAlarm adds the alarm only if none exists, and readData starts the fetch whose
		// result later drives the blinking markers.
		scheduleAlarm();
		readData();
		System.gc();
	}
	
	@Override
	 public void onStart() {
		 
		 super.onStart();
		 System.gc();
	 }
		
	public void scheduleAlarm()
	{
		// Construct an intent that will execute the NewMovieReceiver
		Intent intent = new Intent(this, NewMovieReceiver.class);
		// Create a PendingIntent to be triggered when the alarm goes off
		boolean alarmUp = (PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_NO_CREATE) != null);
		// FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so the
		// alarm is registered once and later launches leave the running schedule alone.
		if(!alarmUp) {
			final PendingIntent pIntent = PendingIntent.getBroadcast(this, 0,
					intent, 0);
			// Setup periodic alarm every hour from this point onwards
			long firstMillis = SystemClock.elapsedRealtime(); // alarm is set right away
			// The wakeup alarm type fires even while the device sleeps, so the receiver runs every
			// hour regardless.
			AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			// First parameter is the type: ELAPSED_REALTIME, ELAPSED_REALTIME_WAKEUP, RTC_WAKEUP
			// Interval can be INTERVAL_FIFTEEN_MINUTES, INTERVAL_HALF_HOUR, INTERVAL_HOUR, INTERVAL_DAY
			alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstMillis, AlarmManager.INTERVAL_HOUR, pIntent);
		}
	}
	
	
	/**
	 * Stores its answer in _connected instead of returning it, so callers must call it just before
	 * reading that field. A connected mobile network or a connected Wi-Fi network counts, and
	 * because && binds tighter than ||, each null check guards only its own network.
	 */
	public void isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo _mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo _wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (_mobile != null && _mobile.getState() == NetworkInfo.State.CONNECTED || _wifi != null && _wifi.getState() ==
				NetworkInfo.State.CONNECTED) {
			_connected = true;
		} else {
			_connected = false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		StartAppAd.onBackPressed(this);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Exit Application?");
		alertDialogBuilder
				.setMessage("Click \"Yes\" to exit and \"No\" to cancel !")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Yes sends the task to the background and then kills the process,
								// so later lifecycle callbacks such as onDestroy cannot be relied
								// on.
								moveTaskToBack(true);
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(1);
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void showInt() {
	}
	
	@Override
	public void onClick(View v) {
		// Connectivity is checked on every click. When offline, the first switch is skipped and
		// the toast appears, even for close and share.
		isConnected();
		if (_connected) {
			switch (v.getId()) {
				case R.id.film:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/film.php");
					// Clears the film marker in temp.dt before the page opens; the other
					// categories pass their own index, 1 through 11.
					saveBFile(0, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.funtv:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/funtv.php");
					saveBFile(1, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.serial:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/serial.php");
					saveBFile(2, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.musicvideo:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/musicvideo.php");
					saveBFile(3, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.cartoon:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/cartoon.php");
					saveBFile(4, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.topmovie:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/topmovie.php");
					saveBFile(5, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.sport:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/sport.php");
					saveBFile(6, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.exchange:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/exchange.php");
					saveBFile(7, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.educational:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/educational.php");
					saveBFile(8, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.turism:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/turism.php");
					saveBFile(9, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.upload:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/upload.php");
					saveBFile(10, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				case R.id.music:
					_newIntent.putExtra("firstpage", "http://www.videoportal.example/android/music.php");
					saveBFile(11, false);
					v.getContext().startActivity(_newIntent);
					showInt();
					break;
				// Privacy reuses the in-app browser but has no marker, so saveBFile is not called.
				case R.id.privacy:
					_newIntent.putExtra("firstpage", "http://policy.example/privacy-policy.html");
					startActivity(_newIntent);
					showInt();
					break;
				case R.id.twiter:
					// Social links open in whichever app handles the URL through ACTION_VIEW, not
					// in the in-app browser.
					_intent = new Intent(Intent.ACTION_VIEW);
					_intent.setData(Uri.parse("https://twitter.com/exampleuser"));
					startActivity(_intent);
					showInt();
					break;
				case R.id.facebook:
					_intent = new Intent(Intent.ACTION_VIEW);
					_intent.setData(Uri.parse("https://www.facebook.com/examplepage/"));
					startActivity(_intent);
					showInt();
					break;
				case R.id.insta:
					_intent = new Intent(Intent.ACTION_VIEW);
					_intent.setData(Uri.parse("https://www.instagram.com/example.user/"));
					startActivity(_intent);
					showInt();
					break;
				case R.id.telegram:
					_intent = new Intent(Intent.ACTION_VIEW);
					_intent.setData(Uri.parse("https://t.me/joinchat/EXAMPLEINVITE"));
					startActivity(_intent);
					showInt();
					break;
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.logtext, Toast.LENGTH_SHORT).show();
		}
		// This switch runs whether or not the device is online, so close and share work offline.
		switch (v.getId()) {
			case R.id.close:
				onBackPressed();
				break;
			case R.id.share:
				Intent _shareIntent = new Intent(Intent.ACTION_SEND);
				_shareIntent.setType("text/plain");
				_shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shahreghashang2APP");
				_shareIntent.putExtra(Intent.EXTRA_TEXT, "\nGoogle Play Store: " +
				"https://play.google.com/store/apps/details?id=com.galrazo.shahreghashang2" + "\n\n\n" + "Google: "
				+ "https://goo.gl/example1" + "\n\n\n" + "Youtube: " + "https://goo.gl/example2" + "\n\n\n");
				// The chooser lets the user pick the app that sends the plain-text message with
				// the store and video links.
				startActivity(Intent.createChooser(_shareIntent, "Choose one"));
				break;
		}
	}
	
	/**
	 * Runs in two passes. On the first online call it starts the download and returns, and the
	 * task's onPostExecute calls readData again. That second pass takes the downloaded line and
	 * processes it. If the device is offline on either pass, nothing further happens and no
	 * markers are shown.
	 */
	private void readData() {
		isConnected();
		if (_connected) {
			_notifyLine = "";
			// notify.php is read off the main thread; readData() runs again once it is read
			if (_readData == null) {
				_readData = new ReadData() {
					@Override
					protected void onPostExecute(String _result) {
						readData();
					}
				};
				_readData.execute("http://www.videoportal.example/android/notify.php");
				return;
			}
			try {
				// On the second pass the fetch has completed, so get() returns the downloaded
				// line.
				_notifyLine = _readData.get();
				_temp = new File(getApplicationContext().getFilesDir(), "temp.dt");
				// A missing or empty file simply gets the downloaded line. Otherwise the file is
				// overwritten only when the token after "d" differs: the kept line
				// "_yes_d_5_b_0_1" and the new line "_yes_d_5_b_1_1" both give "5", so the kept
				// line stays, with its flags already cleared by taps.
				if (_temp.length() > 0) {
					_fread = new BufferedReader(new FileReader(_temp));
					_keptLine = _fread.readLine();
					_fread.close();
					if (!getAfterDString(_notifyLine).equals(getAfterDString(_keptLine))) {
						_fwrite = new BufferedWriter(new FileWriter(_temp, false));
						_fwrite.write(_notifyLine);
						_fwrite.newLine();
						_fwrite.close();
					}
				} else {
					_fwrite = new BufferedWriter(new FileWriter(_temp, false));
					_fwrite.write(_notifyLine);
					_fwrite.newLine();
					_fwrite.close();
				}
				// The markers follow the file, not the download, so flags cleared by saveBFile
				// stay cleared until a line with a new "d" value arrives.
				_keptLine = readFromFile();
				String[] _str = _keptLine.split("_");
				// Tokens after the first "b" are read in order as flags for slots 0, 1, 2 and so
				// on. For "_yes_d_5_b_1_0_1", slots 0 and 2 blink and slot 1 is left as it is. The
				// "b" test comes after the flag step, so that token is never taken as a flag.
				if (_keptLine.contains("yes")) {
					boolean _letstart = false;
					int _sublevel = 0;
					for (int i = 0; i < _str.length; i++) {
						if (_letstart) {
							_subanim[_sublevel] = !_str[i].equals("0");
							if (_subanim[_sublevel]) {
								_newImage[_sublevel].setVisibility(View.VISIBLE);
								// Fades alpha from its current value to 0 over 800 ms and back,
								// repeating forever until saveBFile cancels it.
								_anim[_sublevel] = ObjectAnimator.ofFloat(_newImage[_sublevel], "alpha", 0f);
								_anim[_sublevel].setDuration(800);
								_anim[_sublevel].setRepeatMode(ValueAnimator.REVERSE);
								_anim[_sublevel].setRepeatCount(ValueAnimator.INFINITE);
								_anim[_sublevel].start();
							}
							_sublevel++;
						}
						if (_str[i].equals("b")) {
							_letstart = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the token just after the first "d" token, such as "5" for "_yes_d_5_b_1", or an
	 * empty string when there is no "d". It writes the shared fields _returnString and _tokens.
	 */
	private String getAfterDString(final String _input) {
		_returnString = "";
		_tokens = _input.split("_");
		for (int i = 0; i < _tokens.length; i++) {
			if (_tokens[i].equals("d")) {
				_returnString = _tokens[i + 1];
				break;
			}
		}
		return _returnString;
	}
	
	/**
	 * Returns the first line of temp.dt; if reading fails, the shared _returnString keeps whatever
	 * value it last held.
	 */
	private String readFromFile() {
		try {
			_temp = new File(getApplicationContext().getFilesDir(), "temp.dt");
			_fread = new BufferedReader(new FileReader(_temp));
			_returnString = _fread.readLine();
			_fread.close();
		} catch (Exception e) {
		}
		return _returnString;
	}
	/**
	 * Turns off the marker for one category slot. If that slot is blinking, it stops the
	 * animation, restores alpha, hides the image and writes "1" or "0", from _onOrOff, into the
	 * matching token. The rebuilt line is saved only when it contains "yes"; for
	 * "_yes_d_5_b_1_0_1" with index 0 and false, the file becomes "_yes_d_5_b_0_0_1".
	 */
	private void saveBFile(final int _index, final boolean _onOrOff) {
		try {
			_temp = new File(getApplicationContext().getFilesDir(), "temp.dt");
			_fread = new BufferedReader(new FileReader(_temp));
			_returnString = _fread.readLine();
			_fread.close();
			String[] _str = _returnString.split("_");
			String _result = "";
			if (_returnString.contains("yes")) {
				boolean _letstart = false;
				int _sublevel = 0;
				for (int i = 0; i < _str.length; i++) {
					if (_letstart) {
						if (_sublevel == _index) {
							if (_subanim[_sublevel]) {
								_anim[_sublevel].cancel();
								_newImage[_sublevel].setAlpha(1f);
								_newImage[_sublevel].setVisibility(View.INVISIBLE);
								_subanim[_sublevel] = false;
								_str[i] = (_onOrOff ? "1" : "0");
							}
						}
						_sublevel++;
					}
					if (_str[i].equals("b")) {
						_letstart = true;
					}
				// A line that starts with "_" splits into an empty first token. Dropping empty and
				// "null" tokens and prefixing each kept one with "_" rebuilds the line in the same
				// leading-underscore form.
				if(!_str[i].isEmpty() && !_str[i].equals("null")) {
						_result += "_" + _str[i];
				}
				}
				// The file is rewritten even when nothing changed, for example when the tapped
				// slot was not blinking.
				_fwrite = new BufferedWriter(new FileWriter(_temp, false));
				_fwrite.write(_result);
				_fwrite.newLine();
				_fwrite.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
