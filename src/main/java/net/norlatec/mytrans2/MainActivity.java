/*
 * Hosts the app's web UI from bundled assets in a WebView and connects it to native features
 * through a JavaScript bridge named "android": text-to-speech, speech recognition, sharing, a memo
 * menu and an exit dialog. The page calls bridge methods, which mostly set shared fields (touch,
 * keyboard, box size, interstitialNUM) or start intents. Native code answers by loading
 * javascript: URLs such as setSpeak, setMenu, setLoading and exit. A handler polls for the page's
 * ad request and shows a preloaded interstitial. A detector view records the soft keyboard's state
 * and height for the page to query.
 */
package net.norlatec.mytrans2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {

	private static final String interstitial_ID = "ca-app-pub-0000000000000000/0000000000";
	private InterstitialAd interstitial;
	/**
	 * Set to 1 by the page through ad(); the polling runnable resets it to 0 when it shows the ad.
	 */
	private int interstitialNUM = 0;
	private WebView mv;
	private Handler mHandler;
	private Runnable mRunnable;
	private TextToSpeech mTTS;
	private final static int MY_DATA_CHECK_CODE = 1234;
	/**
	 * The page sets touch; "0" leaves WebView touches untouched. keyboard is "0" until the
	 * detector fires, then "1" while shown and "2" once hidden.
	 */
	public String touch = "0", send = "0", keyboard = "0";
	/**
	 * Keyboard height in pixels from the detector; it is converted to a percentage of screen
	 * height wherever it is used.
	 */
	public double keyboardH = 0.0;
	/**
	 * Size of the microphone button area, in percent of the screen, as set by the page through
	 * setBox.
	 */
	public int intBoxWidth = 0, intBoxHeight = 0;
	private String extraLanguage;
	private ArrayList<String> mResult;
	public String mSelectedString;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult and
	 * showSelectDialog.
	 */
	private final int GOOGLE_STT = 1000, MY_UI = 1001;
	private JavaScriptExtention javaT = new JavaScriptExtention();
	int backKeyUse = 0;
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mTTS = new TextToSpeech(this, this);
		// Asks the engine whether voice data is installed; onActivityResult opens the installer
		// when the check does not pass.
		startActivityForResult(new Intent(
				TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), MY_DATA_CHECK_CODE);

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(interstitial_ID);
		AdRequest adRequest = new AdRequest.Builder().build();
		// Preloaded here so it can be shown at once when the page asks for an ad.
		interstitial.loadAd(adRequest);

		// AD
		mRunnable = new Runnable() {
			@Override
			public void run() {

				// The first run is 3000 ms after onCreate, then every 300 ms until the flag is 1.
				// At that point it shows the ad, tells the page setLoading, and stops
				// rescheduling, so polling ends after the first request.
				if (interstitialNUM == 1) {
					interstitialNUM = 0;
					displayInterstitial();
					mv.loadUrl("javascript:setLoading();");

				} else {
					mHandler.postDelayed(mRunnable, 300);
				}
			}
		};
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, 3000);

		// The window resizes for the soft keyboard instead of panning.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// 何もしなくてもリスナーを取れます。
		SoftKeyboardDectectorView softKeyboardDecector = new SoftKeyboardDectectorView(
				this);
		// ActivityのRootにDetectorViewを加えます。
		addContentView(softKeyboardDecector, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		// Both listeners only update fields; the page reads them through nativekey, nativeH and
		// nativekeyboardH.
		softKeyboardDecector
				.setOnShownKeyboard(new SoftKeyboardDectectorView.OnShownKeyboardListener() {

					@Override
					public void onShowSoftKeyboard(int keyh) {
						keyboard = "1";
						keyboardH = keyh;
					}
				});
		softKeyboardDecector
				.setOnHiddenKeyboard(new SoftKeyboardDectectorView.OnHiddenKeyboardListener() {

					@Override
					public void onHiddenSoftKeyboard() {
						keyboard = "2";
					}
				});

		setLayout();

		mv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mv.getSettings().setDomStorageEnabled(true);

		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		mv.getSettings().setAppCachePath(appCachePath);
		mv.getSettings().setAllowFileAccess(true);
		mv.getSettings().setAppCacheEnabled(true);
		mv.getSettings().setUseWideViewPort(true);
		mv.getSettings().setLoadWithOverviewMode(true);
		mv.setVerticalScrollBarEnabled(false);
		mv.setHorizontalScrollBarEnabled(false);
		mv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mv.getSettings().setAllowFileAccess(true);
		mv.clearCache(true);
		// These later calls take effect over the LOAD_DEFAULT set above: the cache is cleared and
		// pages load without it.
		mv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		mv.getSettings().setJavaScriptEnabled(true);
		mv.loadUrl("file:///android_asset/www/index.html");
		// Bridge methods are called on a WebView background thread, which is why the
		// dialog-showing ones post to runOnUiThread.
		mv.addJavascriptInterface(new JavaScriptExtention(), "android");

		mv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// With touch at "0", every event falls through to the WebView's normal handling.
				if (touch.equals("0")) {
					return false;
				} else {

					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					// ディスプレイの幅を取得
					int width = display.getWidth();
					int height = display.getHeight();

					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						// ドラッグ中
						return false;

					// Consuming DOWN keeps the gesture coming here, so the matching UP is seen
					// below.
					case MotionEvent.ACTION_DOWN:
						// ノータッチからタッチに変わったとき
						return true;

					case MotionEvent.ACTION_UP:
						// タッチからノータッチに変わったとき

						float xx = event.getX() / width * 100;

						// キーボードの高さ
						double kh = keyboardH / height * 100;
						// Example: width 1080, height 1920, keyboardH 800 and a tap at (1026, 600)
						// give xx 95, kh ≈ 41.67 and yy ≈ 10.42. With a 10×15 box, 95 ≥ 90 and
						// 10.42 ≤ 15, so the tap is consumed.
						double yy = kh - event.getY() / height * 100;

						// マイクボタンを押したら実行
						// 100-刻み画像の幅＝以上
						// 100-刻み画像の高さ=以下

						if (xx >= 100 - intBoxWidth && yy <= intBoxHeight) {
							send += 1;
							return true;
						} else {
							return false;
						}

					}
				}
				return false;
			}
		});

		mv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Web links open in an external app via ACTION_VIEW; other schemes, such as the
				// bundled file: pages, stay in the WebView.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}
				// Otherwise let the WebView load it
				return false;
			}
		});
	}

	// Andoridの回転
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Back is handed to the page's exit() script instead of finishing; the page can then
			// call backout() for the native dialog.
			mv.loadUrl("javascript:exit();");
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * OK finishes the activity, Share opens the share chooser and Cancel just dismisses.
	 */
	public void exit() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getText(R.string.app_name));
		alert.setMessage("Exit?");
		// //OKボタンの追加
		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
		alert.setNeutralButton("Share",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						nshare();
					}
				});
		alert.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		alert.show();
	}

	public void nshare() {
		// Builds the share text from the app name in quotes plus a Play Store link for this
		// package name.
		String strShare = "'" + getText(R.string.app_name)
				+ "' PlayStore Download\nhttps://play.google.com/store/apps/details?id="
				+ getPackageName();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, "");
		intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, strShare);
		startActivity(Intent.createChooser(intent,
				"Share " + getText(R.string.app_name)));
	}

	// ////////////////////////////////////
	// JavaScriptから呼ばれるメソッド
	// ////////////////////////////////////
	public final class JavaScriptExtention {
		JavaScriptExtention() {
		}

		@JavascriptInterface
		public String nUrl() {
			return "http://app-host.example/google_trans/my.php";
		}

		// 広告
		@JavascriptInterface
		public void ad() {
			// Only raises the flag; the UI-thread poller does the showing.
			interstitialNUM = 1;
		}

		@JavascriptInterface
		public void menuSend() {
			// Dialogs must be built on the UI thread, not the bridge thread.
			runOnUiThread(new Runnable() {
				public void run() {
					menu();
				}
			});
		}

		// shareする
		@JavascriptInterface
		public void nSend(String arg) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(Intent.EXTRA_EMAIL, "");
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, arg);
			// The page's text goes out as the message body through a chooser with an empty title.
			startActivity(Intent.createChooser(intent, ""));
		}

		@JavascriptInterface
		public void backout() {
			runOnUiThread(new Runnable() {
				public void run() {
					exit();
				}
			});
		}

		@JavascriptInterface
		public void ttsStart(String l, String arg) {

			Locale locale;

			// Matching is by suffix, so any code ending in "ja" maps to Locale.JAPAN. Unmatched
			// codes fall to an "OTHER" locale, and the setLanguage result is not checked.
			if (l.endsWith("en")) {
				locale = Locale.ENGLISH;
			} else if (l.endsWith("ja")) {
				locale = Locale.JAPAN;
			} else if (l.endsWith("zh")) {
				locale = Locale.CHINA;
			} else if (l.endsWith("it")) {
				locale = Locale.ITALY;
			} else if (l.endsWith("es")) {
				locale = new Locale("spa", "ESP");
			} else if (l.endsWith("fr")) {
				locale = Locale.FRANCE;
			} else if (l.endsWith("de")) {
				locale = Locale.GERMAN;
			} else if (l.endsWith("ko")) {
				locale = Locale.KOREA;
			} else if (l.endsWith("ru")) {
				locale = new Locale("ru", "RUS");
			} else {
				locale = new Locale("OTHER");
			}

			mTTS.setLanguage(locale);

			// QUEUE_FLUSH drops any utterance still playing before speaking the new text.
			mTTS.speak(arg, TextToSpeech.QUEUE_FLUSH, null);
		}

		@JavascriptInterface
		public void voiceIntend(String arg) {
			startVoiceRecognitionActivity(arg);
		}

		@JavascriptInterface
		public void setBox(int arg, int arg2) {
			// 音声ボタンの場所
			intBoxWidth = arg;
			// These are compared in the touch handler with xx, measured from the left edge as a
			// percentage, and yy, derived from the keyboard height.
			intBoxHeight = arg2;
		}

		@JavascriptInterface
		public void nativetouch(String arg) {
			touch = arg;
		}

		@JavascriptInterface
		public String nativekey() {
			return keyboard;
		}

		@JavascriptInterface
		public String nativeH() {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int height = display.getHeight();
			// Returns screen height and keyboard height joined by "//", e.g. "1920//800.0".
			return height + "//" + keyboardH;
		}

		@JavascriptInterface
		public String nativekeyboardH() {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int height = display.getHeight();
			// Example: keyboardH 800 on a 1920-pixel screen gives kh 41.666…, returned as its
			// double string.
			double kh = keyboardH / height * 100;

			return kh + "";
		}

		@JavascriptInterface
		public String nativesend() {
			return send;
		}

	}

	public void menu() {
		final CharSequence[] menuItems = { "Memo Share", "Memo Del" };

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle("Select");

		alt_bld.setSingleChoiceItems(menuItems, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the 0-based item index: 0 for Memo Share, 1 for Memo Del.
						mv.loadUrl("javascript:setMenu('" + which + "')");
						dialog.cancel();
					}
				});

		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	private void startVoiceRecognitionActivity(String arg) {
		// Unlike ttsStart, this needs an exact code match. For example, "ja" becomes "ja_JP", and
		// unknown codes become "other".
		extraLanguage = getLocale(arg);

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, extraLanguage);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak");
		startActivityForResult(intent, GOOGLE_STT);
	}

	private String getLocale(String arg) {
		String locale;
		if (arg.equals("en")) {
			locale = Locale.ENGLISH.toString();
		} else if (arg.equals("ja")) {
			locale = Locale.JAPAN.toString();
		} else if (arg.equals("zh")) {
			locale = Locale.CHINA.toString();
		} else if (arg.equals("it")) {
			locale = Locale.ITALY.toString();
		} else if (arg.equals("es")) {
			locale = new Locale("spa", "ESP").toString();
		} else if (arg.equals("fr")) {
			locale = Locale.FRANCE.toString();
		} else if (arg.equals("de")) {
			locale = Locale.GERMAN.toString();
		} else if (arg.equals("ko")) {
			locale = Locale.KOREA.toString();
		} else if (arg.equals("ru")) {
			locale = new Locale("ru", "RUS").toString();
		} else {
			locale = new Locale("OTHER").toString();
		}

		return locale;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful recognition shows the chooser; cancelled or failed recognition is
		// ignored.
		if ((requestCode == GOOGLE_STT) && (resultCode == RESULT_OK)) {
			showSelectDialog(requestCode, data);
		} else if (requestCode == MY_DATA_CHECK_CODE) {
			// TTSのデータが入っているか？
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

				// The voice-data check did not pass, so the engine's data installer is started.
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showSelectDialog(int requestCode, Intent data) {

		// The key stays empty for any other request code; this is only reached with GOOGLE_STT.
		String key = "";

		if (requestCode == GOOGLE_STT) {
			key = RecognizerIntent.EXTRA_RESULTS;
		} else if (requestCode == MY_UI) {
			key = SpeechRecognizer.RESULTS_RECOGNITION;
		}

		// 音声認識結果をリストで受け取る
		mResult = data.getStringArrayListExtra(key);
		// 文字列配列に変換
		String[] result = new String[mResult.size()];
		// The list is kept in mResult because the click listener later reads the chosen entry by
		// index.
		mResult.toArray(result);

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle("Select");
		alt_bld.setSingleChoiceItems(result, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mSelectedString = mResult.get(which);
						// Escape for the single-quoted JavaScript string
						String escaped = mSelectedString.replace("\\", "\\\\")
								.replace("'", "\\'");
						// Backslashes are escaped before quotes, so the added escapes are not
						// doubled. For example, it's becomes it\'s inside setSpeak('…').
						mv.loadUrl("javascript:setSpeak('" + escaped
								+ "')");
						dialog.cancel();

					}
				});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// ////////////////////////////////////
	// アクティビティの終了
	// ////////////////////////////////////
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the poll stops a pending run from using the WebView after it is destroyed.
		mHandler.removeCallbacks(mRunnable);
		// release the WebView's resources
		mv.destroy();

		// stop then shutdown ends speech and releases the engine bound in onCreate.
		if (mTTS != null) {
			mTTS.stop();
			mTTS.shutdown();
		}

	}

	// ////////////////////////////////////
	// 画面設定
	// ////////////////////////////////////

	private void setLayout() {
		mv = findViewById(R.id.webview);
	}

	// ////////////////////////////////////
	// 広告周り
	// ////////////////////////////////////
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	// ////////////////////////////////////
	// 音声合成
	// ////////////////////////////////////
	@Override
	public void onInit(int status) {
	}

}
