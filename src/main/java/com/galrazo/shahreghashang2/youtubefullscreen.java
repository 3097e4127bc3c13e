/*
 * Shows the page named by the intent's "newurl" extra in a WebView with JavaScript on, and applies
 * FirstPageActivity.flags to the decor view's system UI visibility both when the activity is
 * created and each time its window regains focus.
 */
package com.galrazo.shahreghashang2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class youtubefullscreen extends AppCompatActivity {
	
	private WebView _web;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(FirstPageActivity.flags);
		setContentView(R.layout.activity_youtubefullscreen);
		_web = (WebView) findViewById(R.id.fullweb);
		_web.getSettings().setJavaScriptEnabled(true);
		_web.loadUrl(getIntent().getExtras().getString("newurl"));
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(FirstPageActivity.flags);
		}
	}
}
