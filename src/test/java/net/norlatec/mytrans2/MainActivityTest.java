/*
 * Drives MainActivity under Robolectric and reaches its page bridge through the WebView shadow.
 * Each job is checked by calling bridge methods directly, then reading what the activity leaves
 * behind: the last URL loaded into the WebView, started intents, the latest AlertDialog and the
 * TextToSpeech shadow. setUp drains the intent onCreate starts, so each test's nextStarted sees
 * only what that test caused. Calls the page makes off the main thread go through fromPage, and
 * dialog clicks go through click. Both run the main looper afterwards, so posted work is done
 * before the asserts.
 */
package net.norlatec.mytrans2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The main screen's jobs, through MainActivity as Robolectric starts it and the bridge it registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so a test can rotate or destroy this same activity instance.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView mv;
	/**
	 * The object registered under the JavaScript name "android", which the page calls.
	 */
	private MainActivity.JavaScriptExtention bridge;
	/**
	 * The TTS data check that onCreate starts for a result, saved so the result test can answer
	 * it.
	 */
	private Intent ttsCheck;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		mv = activity.findViewById(R.id.webview);
		bridge = (MainActivity.JavaScriptExtention) shadowOf(mv).getJavascriptInterface("android");
		// onCreate asks for the TTS data check first
		ttsCheck = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Robolectric records a start-for-result in the plain started queue as well, so the same
		// intent is popped there too.
		shadowOf(activity).getNextStartedActivity();
	}

	private String lastUrl() {
		return shadowOf(mv).getLastLoadedUrl();
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Clicks a button of the latest dialog; the dialog hands the click on through the main looper. */
	private static void click(int button) {
		latestDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the bridge as the page does, from a thread of its own with no looper. */
	private static void fromPage(Runnable call) throws Exception {
		Throwable[] thrown = new Throwable[1];
		// A new thread gives the bridge the same off-main-thread call it gets from the page. A
		// failure is caught there and rethrown after join, so JUnit sees it.
		Thread page = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		page.start();
		// join makes the call finish before the main looper runs what it posted.
		page.join();
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loadsThePageWithTheBridge() {
		assertEquals("file:///android_asset/www/index.html", lastUrl());
		assertTrue(mv.getSettings().getJavaScriptEnabled());
		assertTrue(mv.getSettings().getDomStorageEnabled());
		assertNotNull(bridge);
	}

	@Test
	public void pageDefinesTheFunctionsJavaCalls() throws Exception {
		try (InputStream in = activity.getAssets().open("www/index.html")) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Each name is one the activity loads as a javascript: URL, so the page must declare
			// it as a function.
			for (String function : new String[] { "exit()", "setLoading()", "setMenu(", "setSpeak(" }) {
				assertTrue(function, page.contains("function " + function));
			}
		}
	}

	@Test
	public void everyBridgeMethodIsOfferedToThePage() {
		int count = 0;
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (Modifier.isPublic(m.getModifiers())) {
				// On newer Android, a public method without this annotation is unreachable from
				// the page, so every public method must carry it.
				assertTrue(m.getName(), m.isAnnotationPresent(JavascriptInterface.class));
				count++;
			}
		}
		// Pins the count, so adding or dropping a public bridge method without updating this test
		// fails here.
		assertEquals(13, count);
	}

	@Test
	public void softKeyboardIsReportedToThePage() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The detector is the last child of the content frame, where it lies over the page.
		SoftKeyboardDectectorView detector = (SoftKeyboardDectectorView) content.getChildAt(content.getChildCount() - 1);
		int width = detector.getWidth(), height = detector.getHeight();
		int displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		assertEquals("0", bridge.nativekey());

		// Shrinking by 200 px at the same width makes the detector report a 200 px keyboard.
		detector.layout(0, 0, width, height - 200);
		assertEquals("1", bridge.nativekey());
		// The height reaches the page as a percentage of the display height; for example, a 2000
		// px display gives "10.0".
		assertEquals(200.0 / displayHeight * 100, Double.parseDouble(bridge.nativekeyboardH()), 1e-9);

		// Growing back at the same width takes the detector's reset branch, which reports hidden.
		detector.layout(0, 0, width, height);
		assertEquals("2", bridge.nativekey());
	}

	/**
	 * Sends a down and an up at one point to the WebView's touch listener, and reports whether
	 * either was consumed.
	 */
	private boolean tap(float x, float y) {
		View.OnTouchListener listener = shadowOf(mv).getOnTouchListener();
		boolean down = listener.onTouch(mv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		boolean up = listener.onTouch(mv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		return down || up;
	}

	@Test
	public void micBoxTapIsSentToThePage() {
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		// Before the page turns touch handling on, a tap at the bottom-right corner is not
		// consumed.
		assertFalse(tap(width - 5, height - 5));

		// Turns touch handling on and sets a 20 by 20 box, which the taps below show lies at the
		// bottom-right corner.
		bridge.nativetouch("1");
		bridge.setBox(20, 20);
		String before = bridge.nativesend();
		// A bottom-left tap falls outside the box, so nativesend's value is unchanged.
		tap(5, height - 5);
		assertEquals(before, bridge.nativesend());
		assertTrue(tap(width - 5, height - 5));
		// A tap inside the box is consumed and changes what nativesend returns.
		assertNotEquals(before, bridge.nativesend());
	}

	@Test
	public void rotationKeepsTheActivityAndPage() {
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric keeps the instance only if the activity handles the change itself, so
		// assertSame proves that it does.
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertEquals("file:///android_asset/www/index.html", lastUrl());
	}

	@Test
	public void speaksWithTheMappedLocale() {
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The page's language code picks a Locale; "ja" gives Locale.JAPAN.
		bridge.ttsStart("ja", "konnichiwa");
		assertEquals(Locale.JAPAN, tts.getCurrentLanguage());
		assertEquals("konnichiwa", tts.getLastSpokenText());

		bridge.ttsStart("xx", "hi");
		// An unmapped code falls back to a Locale named OTHER instead of failing.
		assertEquals(new Locale("OTHER"), tts.getCurrentLanguage());
	}

	@Test
	public void voiceInputOffersTheResultsToPick() {
		bridge.voiceIntend("fr");
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// The recognizer gets the mapped Locale as text; "fr" gives fr_FR.
		assertEquals(Locale.FRANCE.toString(), asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		// A cancelled recognition shows no dialog.
		assertNull(latestDialog());

		// The quote and backslash check that the picked text is escaped before it goes into a
		// javascript: URL. A ' becomes \' and a \ becomes \\.
		Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("c'est a\\b", "other")));
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
		assertEquals("Select", shadowOf(latestDialog()).getTitle());
		shadowOf(latestDialog()).clickOnItem(0);
		assertEquals("javascript:setSpeak('c\\'est a\\\\b')", lastUrl());
	}

	@Test
	public void memoMenuSendsThePickedIndex() throws Exception {
		// menuSend runs off the main thread as the page would, and its dialog appears only once
		// the looper runs.
		fromPage(bridge::menuSend);
		assertArrayEquals(new CharSequence[] { "Memo Share", "Memo Del" }, shadowOf(latestDialog()).getItems());
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals("javascript:setMenu('1')", lastUrl());
	}

	@Test
	public void sharesTheTextThroughAChooser() {
		// The chooser wraps a plain ACTION_SEND intent that carries the text.
		bridge.nSend("hello");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backKeyAsksThePageThenTheExitDialogDecides() throws Exception {
		// Back is consumed and passed to the page's exit(); the page then calls backout to ask for
		// the dialog.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:exit();", lastUrl());

		fromPage(bridge::backout);
		assertEquals(activity.getText(R.string.app_name), shadowOf(latestDialog()).getTitle());
		assertEquals("Exit?", shadowOf(latestDialog()).getMessage());
		// Negative dismisses the dialog and leaves the activity running.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		fromPage(bridge::backout);
		// Neutral shares text that holds the app's store id, and the activity stays open.
		click(AlertDialog.BUTTON_NEUTRAL);
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("?id=net.norlatec.mytrans2"));
		assertFalse(activity.isFinishing());

		fromPage(bridge::backout);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Destroying after the positive click shuts the speech engine down.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
	}

	@Test
	public void adRequestShowsTheInterstitialThenTellsThePage() {
		// Lets any timed start-up posts run first, and checks that none of them loaded another
		// URL.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("file:///android_asset/www/index.html", lastUrl());
		bridge.ad();
		// Within 300 ms the stub ad has loaded and closed, and the page has been told through
		// setLoading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("javascript:setLoading();", lastUrl());
	}

	@Test
	public void webLinksOpenInTheBrowser() {
		// http and https links return true and leave as ACTION_VIEW intents. file URLs return
		// false, so the WebView loads them itself.
		assertTrue(shadowOf(mv).getWebViewClient().shouldOverrideUrlLoading(mv, "http://example.com/a"));
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString());
		assertTrue(shadowOf(mv).getWebViewClient().shouldOverrideUrlLoading(mv, "https://example.com/b"));
		assertEquals("https://example.com/b", nextStarted().getDataString());
		assertFalse(shadowOf(mv).getWebViewClient().shouldOverrideUrlLoading(mv, "file:///android_asset/www/index.html"));
	}

	@Test
	public void ttsDataCheckInstallsMissingVoiceData() {
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, ttsCheck.getAction());

		// A pass result starts nothing, while FAIL starts the install action.
		shadowOf(activity).receiveResult(ttsCheck, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertNull(nextStarted());

		shadowOf(activity).receiveResult(ttsCheck, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted().getAction());
	}
}
