/*
 * Tests the SlideUtil helpers that leave the app: the in-app store page, market and Instagram
 * links, plain browser links and the installed-app check. Each test starts the app, triggers a
 * helper, and reads the launched intent through next() or queries Robolectric's package manager.
 */
package slide.photoMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class LinksTest extends AppTestBase {
	static final String INSTAGRAM = "com.instagram.android";

	static Intent next() {
		// Pops the next intent recorded as started on the application's shadow. Each call consumes
		// one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void webViewShowsTheStorePage() {
		start(null);
		SlideUtil.GoToWebView();
		Intent intent = next();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// The WebView is expected to be the first child of the content view.
		WebView webView = (WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://play.google.com/store/apps/details?id=slide.photoMaker", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void linksOpenTheStoreInstagramOrTheBrowser() {
		start(null);
		// Even with an empty argument, the link names this app's own package.
		SlideUtil.GoToGooglePlayLink("");
		assertEquals("market://details?id=slide.photoMaker", next().getDataString());

		SlideUtil.OpenURL("http://instagram.com/sampleprofile");
		// With no Instagram app registered, the URL opens unchanged.
		assertEquals("http://instagram.com/sampleprofile", next().getDataString());
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName app = new ComponentName(INSTAGRAM, INSTAGRAM + ".Main");
		packages.addActivityIfNotPresent(app);
		// Registers an Instagram activity that handles VIEW http links, so the helper can find a
		// handler in that package.
		packages.addIntentFilterForActivity(app, new IntentFilter(Intent.ACTION_VIEW) {{ addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); }});
		SlideUtil.OpenURL("http://instagram.com/sampleprofile");
		Intent insta = next();
		assertEquals(INSTAGRAM, insta.getPackage());
		// Once that handler exists, the intent is aimed at the package and "/_u/" is inserted
		// before the profile name.
		assertEquals("http://instagram.com/_u/sampleprofile", insta.getDataString());

		SlideUtil.OpenURL("https://example.com/page");
		// A non-Instagram URL passes through unchanged.
		assertEquals("https://example.com/page", next().getDataString());
	}

	@Test
	public void checkAppInstalled() {
		start(null);
		PackageInfo info = new PackageInfo();
		info.packageName = INSTAGRAM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		assertTrue(SlideUtil.CheckAppInstalled(INSTAGRAM));
		assertFalse(SlideUtil.CheckAppInstalled("com.example.missing"));
	}
}
