/*
 * Fetches the first given URL off the main thread and returns its body with the line breaks
 * dropped, or null on any failure; NewMovieService blocks on get() for it.
 */
package com.galrazo.shahreghashang2;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReadData extends AsyncTask<String, Void, String> {
	
	@Override
	protected String doInBackground(String... _address) {
		try {
			HttpURLConnection _connection = (HttpURLConnection) new URL(_address[0]).openConnection();
			BufferedReader _read = new BufferedReader(new InputStreamReader(_connection.getInputStream()));
			String _line, _result = "";
			while ((_line = _read.readLine()) != null) {
				_result += _line;
			}
			_read.close();
			_connection.disconnect();
			return _result;
		} catch (Exception e) {
			// An HTTP error status makes getInputStream throw, so a 404 also ends here as null.
			return null;
		}
	}
}
