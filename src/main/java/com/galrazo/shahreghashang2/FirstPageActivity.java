/*
 * Hosts a full-screen WebView that opens the URL passed in the "firstpage" extra and acts as a
 * small browser with back, home and refresh buttons. Its WebViewClient checks each page as it
 * starts loading. Video links go to the youtubefullscreen activity and uploaded-file links go to
 * an outside viewer; in both cases the WebView is sent back to the start page. A progress bar
 * shows while a page loads. Leaving through back clears the WebView's history, cache and cache
 * databases before finishing.
 */
package com.galrazo.shahreghashang2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class FirstPageActivity extends AppCompatActivity implements Runnable{
	
	
		/**
		 * The layout flags let content be laid out as if the bars were hidden, so it does not jump
		 * when a swipe briefly shows them in sticky immersive mode.
		 */
		static final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				
				
			private Thread _thread;
			private ImageButton _back, _home, _refresh;
			private WebView _web;
			private Intent _intent;
			private Bundle _bun;
			private ProgressBar _progress;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(flags);
		setContentView(R.layout.activity_firstpage);
		_thread = new Thread(this);
		_thread.start();
		// The launching intent must carry a "firstpage" string extra, because both the first load
		// and setUrl read the start page from this bundle.
		_bun = getIntent().getExtras();
		_back = (ImageButton) findViewById(R.id.nback);
		_home = (ImageButton) findViewById(R.id.nhome);
		_refresh = (ImageButton) findViewById(R.id.nrefresh);
		_progress = (ProgressBar) findViewById(R.id.newProg);
		_web = (WebView) findViewById(R.id.newestweb);
		_web.getSettings().setJavaScriptEnabled(true);
		_web.getSettings().setBuiltInZoomControls(false);
		_web.getSettings().setLoadWithOverviewMode(true);
		_web.getSettings().setUseWideViewPort(true);
		_web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// This runs on every load start. A video link opens the separate player, and
				// setUrl reloads the start page so the WebView does not stay on the video URL.
				if (url.contains("showvideo.php")) {
					showYouTubeFullScreen(url);
					setUrl();
				}
				// File links go to whichever app handles ACTION_VIEW for that URI, and then the
				// start page is reloaded the same way.
				if(url.contains("uploadfile.php")) {
					_intent = new Intent(Intent.ACTION_VIEW);
					_intent.setData(Uri.parse(url));
					startActivity(_intent);
					setUrl();
				}
				// The bar is shown for every load, including a reload just queued by setUrl, and
				// onPageFinished hides it again.
				_progress.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				_progress.setVisibility(View.INVISIBLE);
			}
			
		});
		_web.loadUrl(_bun.getString("firstpage"));
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back through WebView history first; only when there is none does it run
				// this activity's onBackPressed, which clears the cache and finishes.
				if(_web.canGoBack()) {
					_web.goBack();
				}else {
					onBackPressed();
				}
			}
			});
		_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls the superclass back handling directly, so this exit skips the cache
				// clearing done by the override below.
				FirstPageActivity.super.onBackPressed();
			}
			});
		_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_web.reload();
			}
			});
	System.gc();
	}
	
	@Override
	public void onStart() {
	super.onStart();
	System.gc();
	}
	
	@Override
	public void run() {
		
	}
	
	private void setUrl() {
		_web.loadUrl(_bun.getString("firstpage"));
	}
	
	private void showYouTubeFullScreen(String newurl) {
		Intent _newIntent = new Intent(getApplicationContext(), youtubefullscreen.class);
		_newIntent.putExtra("newurl", newurl);
		startActivity(_newIntent);	
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	// Reapplies the hidden-bar flags each time the window regains focus, such as on return from
	// the player or an outside viewer.
	if (hasFocus) {
	getWindow().getDecorView().setSystemUiVisibility(flags);
	}
	}
	
	private void clearCache() {
		_web.clearHistory();
		_web.clearCache(true);
		getApplicationContext().deleteDatabase("webview.db");
		getApplicationContext().deleteDatabase("webviewCache.db");
	}
	
	@Override
	public void onBackPressed() {
		// Clearing happens before finish, so the next visit starts with no history or cached
		// pages.
		clearCache();
		finish();
	}
	
}
