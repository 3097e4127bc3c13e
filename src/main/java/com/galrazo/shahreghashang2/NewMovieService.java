/*
 * Handles each start intent on the IntentService worker thread. It reads the portal's notify line
 * through ReadData and the kept line from temp.dt, then posts a notification that opens
 * MainActivity when the d tokens of the two lines differ. Any exception along the way ends the
 * check with nothing posted.
 */
package com.galrazo.shahreghashang2;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class NewMovieService extends IntentService {
	
	public NewMovieService() {
		super("NewMovieService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			ReadData _readData = new ReadData();
			_readData.execute("http://www.videoportal.example/android/notify.php");
			// get() blocks this worker thread until the read ends; a failed read gives null, which
			// throws at the comparison and lands in the catch.
			String _notifyLine = _readData.get();
			BufferedReader _fread = new BufferedReader(new FileReader(new File(getFilesDir(), "temp.dt")));
			String _keptLine = _fread.readLine();
			_fread.close();
			if (!getAfterDString(_notifyLine).equals(getAfterDString(_keptLine))) {
				Notification _notification = new Notification.Builder(this)
						.setSmallIcon(R.drawable.icon)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.newvideos))
						.setAutoCancel(true)
						.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
						.build();
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, _notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getAfterDString(final String _input) {
		// Keeps only the text between the first "d_" and the next underscore, so "_d_3_yes_b_1"
		// gives "3"; input without "d_" comes back unchanged.
		return _input.replaceFirst("^(.*?_)?d_([^_]*).*$", "$2");
	}
}
