/*
 * Before each test, resetApp points external storage at one temporary folder, empties the app's
 * main folder, the recorded calls and the owned store items, and resets static app state.
 * installStore makes the store's bind intent reach StoreBillingService. start runs the launcher
 * through to a focused PhotoActivity. await pumps the main looper so that work posted from
 * background threads is delivered before the test checks CALLS.
 */
package slide.photoMaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric and records what reaches the native engine: the engine's native
 * methods are shadowed, each call landing in CALLS as "Name(arg,arg)".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.EnginePhotoActivity.class, AppTestBase.EngineSlideUtil.class, AppTestBase.EngineBilling.class})
public abstract class AppTestBase {
	// The list is synchronised because calls may be recorded from threads other than the test's
	// own while the test reads it.
	static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
	/** One storage folder for the whole run, since Globals reads its paths once. */
	static File storage;

	// For example, record("DialogOK", "x") adds "DialogOK(x)", and record with no arguments gives
	// "CPlusOnPause()".
	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name + "(");
		for (int i = 0; i < args.length; i++) call.append(i == 0 ? "" : ",").append(args[i]);
		CALLS.add(call + ")");
	}

	// Each @Implementation replaces the static method with the same signature, so the real native
	// code is never called.
	@Implements(PhotoActivity.class)
	public static class EnginePhotoActivity extends ShadowActivity {
		@Implementation protected static void CPlusOnPause() { record("CPlusOnPause"); }
		@Implementation protected static void CPlusOnResume() { record("CPlusOnResume"); }
		@Implementation protected static void KeyboardTextChanged(String s) { record("KeyboardTextChanged", s); }
		@Implementation protected static void DialogOK(String s) { record("DialogOK", s); }
		@Implementation protected static void EditTextClosed() { record("EditTextClosed"); }
		@Implementation protected static void GrabbedPhotoCallback(String s) { record("GrabbedPhotoCallback", s); }
		@Implementation protected static void GoToPreview(String s) { record("GoToPreview", s); }
	}

	@Implements(SlideUtil.class)
	public static class EngineSlideUtil {
		@Implementation protected static void PostNotification(String name, String result, boolean main) { record("PostNotification", name, result); }
		@Implementation protected static void DownloadFileResult(String url, String path, boolean ok, String text) { record("DownloadFileResult", url, path, ok, text); }
		/**
		 * Of the init arguments, only the full flag and the main folder are recorded.
		 */
		@Implementation protected static void jniInit(int api, String language, String version, float density, float inches, String full, String mainFolder, String downloadFolder, String i18n) {
			record("jniInit", full, mainFolder);
		}
	}

	@Implements(InAppBillingManager.class)
	public static class EngineBilling {
		@Implementation protected static void IABInfo(String s) { record("IABInfo", s); }
		@Implementation protected static void IABCallback(String s) { record("IABCallback", s); }
	}

	@Before
	public void resetApp() throws Exception {
		if (storage == null) storage = Files.createTempDirectory("storage").toFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// The app's main folder is deleted so that files from an earlier test do not carry over
		// into this one.
		deleteTree(new File(Globals.MainFolder));
		CALLS.clear();
		StoreBillingService.OWNED.clear();
		// Clearing this flag makes the next start initialise the app again.
		Globals.IsInitializedApp = false;
		// Static fields outlive a single test, so these are set back here before each one.
		ReflectionHelpers.setStaticField(InAppBillingManager.class, "base64EncodedPublicKey", "");
		ReflectionHelpers.setStaticField(PhotoActivity.class, "m_startedAds", false);
	}

	// Children are deleted first, because File.delete removes only empty folders. A missing path
	// lists null and its delete just returns false.
	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}

	/** Binds the billing stand-in for the store's bind intent, as the device's store would be. */
	static void installStore() {
		// This intent must match the one IabHelper binds with, in both action and package. Without
		// installStore the bind finds nothing and setup fails, as BillingTest checks.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StoreBillingService.class.getName()), Robolectric.setupService(StoreBillingService.class).onBind(bind));
	}

	/** The app's start with storage access held: the launcher hands on to PhotoActivity, which is set up and focused. */
	static ActivityController<PhotoActivity> start(Intent intent) {
		// The permission is granted first, so the launcher's next started activity is
		// PhotoActivity's intent rather than a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CheckPermissionsActivity launcher = Robolectric.setupActivity(CheckPermissionsActivity.class);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		// Only the caller's data URI is copied onto the launcher's intent; the rest of the
		// caller's intent is ignored.
		if (intent != null) started.setData(intent.getData());
		ActivityController<PhotoActivity> photo = Robolectric.buildActivity(PhotoActivity.class, started).setup();
		// Window focus is sent explicitly, so that code waiting for focus runs.
		photo.get().onWindowFocusChanged(true);
		return photo;
	}

	/** Runs the main looper until the condition holds, for work that background threads post. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		// The loop runs at most 200 rounds with about 10 ms of sleep each, so it waits roughly two
		// seconds. The final check's result is returned for the caller to assert on or ignore.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}
}
