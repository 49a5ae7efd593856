/*
 * Acts as a splash step before MainActivity. It first checks whether a mobile or Wi-Fi network is
 * connected. If neither is, it goes straight on. Otherwise it requests an interstitial ad, shows
 * it once it loads, and moves on when the ad is closed or fails to load. Meanwhile the layout's
 * WebView shows a bundled loading page with scrollbars off and caching disabled. Every exit path
 * starts MainActivity and then finishes this activity, so Back does not return here.
 */
package net.norlatec.mytrans2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class BannerActivity extends Activity {

	private static final String interstitial_ID = "ca-app-pub-0000000000000000/0000000000";

	private WebView mv;
	private InterstitialAd interstitial;
	private Handler mHandler;
	private Runnable mRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// ネットワークチェック
		ConnectivityManager connect = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = connect
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = connect
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Devices without a mobile or Wi-Fi radio return null here
		if ((mobileInfo == null || mobileInfo.getState() != NetworkInfo.State.CONNECTED)
				&& (wifiInfo == null || wifiInfo.getState() != NetworkInfo.State.CONNECTED)) {
			// ネットワークに接続されていなかったら・・・
			Intent intent = new Intent(BannerActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			// ネットワークに接続されていたら・・・

			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(interstitial_ID);
			AdRequest adRequest = new AdRequest.Builder().build();
			// loadAd is asynchronous, and the listener registered next receives its outcome.
			interstitial.loadAd(adRequest);

			interstitial.setAdListener(new AdListener() {
				// Adの読み込みが完了
				@Override
				public void onAdLoaded() {
					// The ad is shown as soon as it is ready, over the loading page.
					displayInterstitial();
				}

				// Adが閉じられた
				@Override
				public void onAdClosed() {
					Intent intent = new Intent(BannerActivity.this,
							MainActivity.class);
					startActivity(intent);
					// Closing the ad is the normal way forward; finishing removes the splash from
					// the back stack.
					finish();
				}

				// Adの読み込み失敗
				@Override
				public void onAdFailedToLoad(int errorCode) {
					Intent intent = new Intent(BannerActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}

		setLayout();
		mv.getSettings().setUseWideViewPort(true);
		mv.getSettings().setLoadWithOverviewMode(true);
		mv.setVerticalScrollBarEnabled(false);
		mv.setHorizontalScrollBarEnabled(false);
		mv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mv.getSettings().setAllowFileAccess(true);
		// The cache is cleared and then disabled, so loading.html is always read from the assets.
		mv.clearCache(true);
		mv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mv.loadUrl("file:///android_asset/www/loading.html");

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
		// show() is called only when the ad has actually loaded.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
}
