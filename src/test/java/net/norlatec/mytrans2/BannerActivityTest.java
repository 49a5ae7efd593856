/*
 * Checks both ways BannerActivity hands over to MainActivity under Robolectric. With a network, it
 * shows a local loading page and waits for the ad stub, whose load is posted to the main looper,
 * before starting MainActivity and finishing. With every network marked disconnected, it does both
 * within create.
 */
package net.norlatec.mytrans2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app's start: the launcher's splash, ending on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BannerActivityTest {

	@Test
	public void onlineShowsTheAdThenOpensMain() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms the manifest makes BannerActivity the launcher entry, so the test starts where
		// the app does.
		assertEquals(BannerActivity.class.getName(), launch.getComponent().getClassName());

		BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, launch).create().get();
		WebView mv = banner.findViewById(R.id.webview);
		assertEquals("file:///android_asset/www/loading.html", shadowOf(mv).getLastLoadedUrl());
		// Nothing has started during create, because the stub's load callback is still queued on
		// the main looper.
		assertNull(shadowOf(banner).getNextStartedActivity());

		// the stand-in ad loads, shows and closes
		shadowOf(Looper.getMainLooper()).idle();
		// Running the queue delivers onAdLoaded. The stub's show calls onAdClosed at once, so the
		// handover has already happened here.
		Intent next = shadowOf(banner).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(banner.isFinishing());

		// setup runs create through resume, so the page is loaded by the time its URL is read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("file:///android_asset/www/index.html",
				shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void offlineOpensMainAtOnce() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks both network types disconnected, so the activity sees no connection when it is
		// created.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}

		BannerActivity banner = Robolectric.buildActivity(BannerActivity.class).create().get();
		// No looper run is needed, because offline the handover happens inside create itself.
		Intent next = shadowOf(banner).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(banner.isFinishing());
	}
}
