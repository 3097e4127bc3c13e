/*
 * Robolectric tests that drive the app's activities and its hourly NewMovieService check against a
 * local HTTP server. Class setup serves files from a temporary folder and routes the JVM's plain
 * HTTP through that server as a proxy, so portal requests read android/notify.php from the folder.
 * Before each test notify.php is deleted, which makes the portal answer 404, and AsyncTasks run at
 * once. A test writes the line it needs with serve(), then starts MainActivity and checks badges,
 * started intents, temp.dt or posted notifications.
 */
package com.galrazo.shahreghashang2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import videoportal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	
	/**
	 * Base of every page URL the app is expected to open; a category's page is this plus its name
	 * and ".php".
	 */
	private static final String PORTAL = "http://www.videoportal.example/android/";
	/**
	 * Each name is both a view id in MainActivity's layout, looked up through id(), and the name
	 * of that category's page.
	 */
	private static final String[] CATEGORIES = {"film", "funtv", "serial", "musicvideo", "cartoon", "topmovie",
			"sport", "exchange", "educational", "turism", "upload", "music"};
	private static Path notify;
	private static HttpServer portal;
	
	@BeforeClass
	public static void startPortal() throws Exception {
		Path folder = Files.createTempDirectory("portal");
		// The folder mirrors the URL path, because the server resolves a request's path, minus its
		// leading slash, against the folder.
		notify = Files.createDirectory(folder.resolve("android")).resolve("notify.php");
		portal = PortalServer.start(folder, 0);
		// With these properties HttpURLConnection sends plain http requests to the local server,
		// where the path of a portal URL is still /android/notify.php.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
	}
	
	@AfterClass
	public static void stopPortal() {
		portal.stop(0);
	}
	
	@Before
	public void failingPortal() throws Exception {
		// Without the file every read gets a 404, so ReadData returns null unless the test calls
		// serve().
		Files.deleteIfExists(notify);
		// reads run at once, so that a start's read is done when its setup is
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}
	
	private static void serve(String data) throws Exception {
		Files.write(notify, (data + "\n").getBytes());
	}
	
	private static MainActivity start() {
		// setup() takes the activity through create, start and resume, so with the immediate
		// executor its notify read is finished on return.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the click started no activity, which the offline test relies on.
		return shadowOf(activity).getNextStartedActivity();
	}
	
	private static int id(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
	
	private static String badges(MainActivity main) {
		String shown = "";
		// One character per badge from imageView01 to imageView12, "1" if visible: only the first
		// and fourth shown gives "100100000000".
		for (int i = 1; i <= 12; i++) {
			shown += main.findViewById(id(main, String.format("imageView%02d", i))).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		return shown;
	}
	
	private static String tempDt() throws Exception {
		// First line of temp.dt in the app's files folder, the same file NewMovieService compares
		// against.
		return Files.readAllLines(new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp.dt").toPath()).get(0);
	}
	
	@Test
	public void startHidesBadgesAndSchedulesTheHourlyAlarmOnce() {
		assertEquals("000000000000", badges(start()));
		// A second start must not add a second alarm: exactly one stays scheduled, repeating every
		// hour.
		start();
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(AlarmManager.INTERVAL_HOUR, alarms.getNextScheduledAlarm().interval);
	}
	
	@Test
	public void startShowsTheMenuBeforeThePortalAnswers() throws Exception {
		serve("_d_3_yes_b_1_0_0_0_0_0_0_0_0_0_0_0");
		// Reads now wait in this executor until runAll(), so the first badge check sees the menu
		// before any answer.
		PausedExecutorService reads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(reads);
		// A daemon timer does not keep the JVM alive; its five-second delay bounds how long a
		// start that blocks on the read can wait.
		Timer watchdog = new Timer(true);
		watchdog.schedule(new TimerTask() {
			public void run() {
				reads.runAll(); // lets a start that waits for the read go on
			}
		}, 5000);
		MainActivity main = start();
		assertEquals("000000000000", badges(main));
		reads.runAll();
		// Idling the main looper lets the finished read's result reach the views, which shows the
		// first badge.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("100000000000", badges(main));
		watchdog.cancel();
	}
	
	@Test
	public void withoutAMobileRadioWifiServesStartAndCategories() throws Exception {
		ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
		// No mobile network info at all and a connected wifi: the notify read and the category
		// click must still work.
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		serve("_d_3_yes_b_1_0_0_0_0_0_0_0_0_0_0_0");
		MainActivity main = start();
		assertEquals("100000000000", badges(main));
		assertEquals(PORTAL + "film.php", click(main, R.id.film).getStringExtra("firstpage"));
	}
	
	@Test
	public void eachCategoryOpensItsOwnPage() {
		MainActivity main = start();
		for (String category : CATEGORIES) {
			Intent opened = click(main, id(main, category));
			assertEquals(FirstPageActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(PORTAL + category + ".php", opened.getStringExtra("firstpage"));
		}
	}
	
	@Test
	public void offlineACategoryShowsTheToastAndOpensNothing() {
		MainActivity main = start();
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			// With both networks reported disconnected, the click must start nothing and show the
			// logtext toast instead.
			shadowOf(main.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		assertNull(click(main, R.id.film));
		assertEquals(main.getString(R.string.logtext), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void privacyOpensThePolicyInTheBrowser() {
		MainActivity main = start();
		Intent opened = click(main, R.id.privacy);
		assertEquals(FirstPageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://policy.example/privacy-policy.html", opened.getStringExtra("firstpage"));
	}
	
	@Test
	public void socialLinkOpensOutside() {
		Intent opened = click(start(), R.id.telegram);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://t.me/joinchat/EXAMPLEINVITE", opened.getDataString());
	}
	
	@Test
	public void shareOffersAChooserOfPlainText() {
		Intent chooser = click(start(), R.id.share);
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.galrazo.shahreghashang2"));
	}
	
	@Test
	public void closeAsksBeforeExitAndNoCancels() {
		click(start(), R.id.close);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
	
	@Test
	public void flaggedBadgesShowAndAnOpenedOneStaysHiddenOverARestart() throws Exception {
		serve("_d_3_yes_b_1_0_0_1_0_0_0_0_0_0_0_1");
		MainActivity main = start();
		// The twelve flags after "b" drive the badges in order, so flags 1, 4 and 12 show those
		// three.
		assertEquals("100100000001", badges(main));
		click(main, R.id.film);
		// Opening film hides its badge and writes its flag back as 0 into temp.dt.
		assertEquals("000100000001", badges(main));
		assertEquals("_d_3_yes_b_0_0_0_1_0_0_0_0_0_0_0_1", tempDt());
		// A new start with the same d token keeps the flags from temp.dt, so film stays hidden
		// even though the portal still flags it.
		assertEquals("000100000001", badges(start()));
	}
	
	@Test
	public void aNewDTokenReplacesTheKeptFlags() throws Exception {
		serve("_d_3_yes_b_0_0_0_0_0_0_0_0_0_0_0_0");
		start();
		// A different d token makes the served flags replace the kept ones, both on screen and in
		// temp.dt.
		serve("_d_4_yes_b_0_1_0_0_0_0_0_0_0_0_0_0");
		assertEquals("010000000000", badges(start()));
		assertEquals("_d_4_yes_b_0_1_0_0_0_0_0_0_0_0_0_0", tempDt());
	}
	
	@Test
	public void aFailingPortalKeepsTempDtAndShowsNoBadge() throws Exception {
		start();
		serve("_d_3_yes_b_1_1_1_1_1_1_1_1_1_1_1_1");
		// The first start read a 404; this one keeps the all-ones line in temp.dt.
		start();
		// With the portal failing again, temp.dt keeps the last good line, yet no badge is shown.
		Files.delete(notify);
		assertEquals("000000000000", badges(start()));
		assertEquals("_d_3_yes_b_1_1_1_1_1_1_1_1_1_1_1_1", tempDt());
	}
	
	private static FirstPageActivity browse(String category) {
		MainActivity main = start();
		return Robolectric.buildActivity(FirstPageActivity.class, click(main, id(main, category))).setup().get();
	}
	
	@Test
	public void browserShowsProgressAndItsButtonsNavigate() {
		FirstPageActivity page = browse("sport");
		WebView web = (WebView) page.findViewById(R.id.newestweb);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(PORTAL + "sport.php", shadow.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		View progress = page.findViewById(R.id.newProg);
		// Drives the WebViewClient by hand: the progress view shows while a page loads and hides
		// once it finishes.
		shadow.getWebViewClient().onPageStarted(web, PORTAL + "sport.php?page=2", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadow.getWebViewClient().onPageFinished(web, PORTAL + "sport.php?page=2");
		assertEquals(View.INVISIBLE, progress.getVisibility());
		page.findViewById(R.id.nrefresh).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		// Back goes back in the WebView while it can; otherwise it clears history and cache and
		// finishes the activity.
		shadow.setCanGoBack(true);
		page.findViewById(R.id.nback).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(page.isFinishing());
		shadow.setCanGoBack(false);
		page.findViewById(R.id.nback).performClick();
		assertTrue(page.isFinishing());
		assertTrue(shadow.wasClearHistoryCalled() && shadow.wasClearCacheCalled());
		FirstPageActivity home = browse("sport");
		home.findViewById(R.id.nhome).performClick();
		assertTrue(home.isFinishing());
	}
	
	/** Follows a link from a category's page; the browser goes back to that page. Returns what the link started. */
	private static Intent follow(String category, String link) {
		FirstPageActivity page = browse(category);
		WebView web = (WebView) page.findViewById(R.id.newestweb);
		// Loading page 2 first makes a reload of the first page show up as a change of the last
		// loaded URL.
		web.loadUrl(PORTAL + category + ".php?page=2");
		// Starting a load of the link makes the client reload the category's first page and hand
		// the link to the activity it starts.
		shadowOf(web).getWebViewClient().onPageStarted(web, link, null);
		assertEquals(PORTAL + category + ".php", shadowOf(web).getLastLoadedUrl());
		return shadowOf(page).getNextStartedActivity();
	}
	
	@Test
	public void videoLinkPlaysFullScreenAndTheBrowserGoesBackToItsFirstPage() {
		Intent video = follow("film", PORTAL + "showvideo.php?id=7");
		assertEquals(PORTAL + "showvideo.php?id=7", video.getStringExtra("newurl"));
		WebView full = (WebView) Robolectric.buildActivity(youtubefullscreen.class, video).setup().get().findViewById(R.id.fullweb);
		assertEquals(PORTAL + "showvideo.php?id=7", shadowOf(full).getLastLoadedUrl());
		assertTrue(full.getSettings().getJavaScriptEnabled());
	}
	
	@Test
	public void uploadLinkOpensOutsideAndTheBrowserGoesBackToItsFirstPage() {
		Intent opened = follow("upload", PORTAL + "uploadfile.php");
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(PORTAL + "uploadfile.php", opened.getDataString());
	}
	
	private static List<Notification> hourlyCheck() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Fires the hourly alarm's PendingIntent; idling runs what it triggers, which must start
		// NewMovieService.
		shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		// create() and startCommand() hand the intent to the IntentService, which handles it on
		// its own worker thread.
		ServiceController<NewMovieService> controller = Robolectric.buildService(NewMovieService.class, service).create().startCommand(0, 1);
		// Polls up to 500 times at 10 ms, five seconds in all, until the service stops itself
		// after handling the intent.
		for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
			Thread.sleep(10);
		}
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}
	
	@Test
	public void hourlyCheckNotifiesOfANewDTokenAndTheNotificationOpensTheApp() throws Exception {
		serve("_d_3_yes_b_0_0_0_0_0_0_0_0_0_0_0_0");
		start();
		// The start keeps token 3, then 4 is served, so the check sees a change.
		serve("_d_4_yes_b_1_0_0_0_0_0_0_0_0_0_0_0");
		List<Notification> posted = hourlyCheck();
		assertEquals(1, posted.size());
		assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}
	
	@Test
	public void hourlyCheckPostsNothingForTheSameDToken() throws Exception {
		serve("_d_3_yes_b_0_0_0_0_0_0_0_0_0_0_0_0");
		// The start keeps token 3 and the portal still serves it, so the check posts nothing.
		start();
		assertEquals(0, hourlyCheck().size());
	}
}
