/*
 * Robolectric tests of two things. The first is the launcher CheckPermissionsActivity's
 * storage-permission flow: forwarding at once, showing a rationale and requesting, or staying on
 * refusal. The second is PhotoActivity's start-up, link handling and lifecycle as they reach the
 * engine through CALLS. The permission tests build the launcher directly. The PhotoActivity tests
 * go through AppTestBase.start.
 */
package slide.photoMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTestBase {
	static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	@Test
	public void heldPermissionStartsPhotoActivityAtOnce() {
		// Granting before setup means the launcher should forward to PhotoActivity and finish
		// without showing any dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		CheckPermissionsActivity launcher = Robolectric.setupActivity(CheckPermissionsActivity.class);
		assertEquals(PhotoActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void rationaleThenGrantStartsPhotoActivity() {
		CheckPermissionsActivity launcher = Robolectric.setupActivity(CheckPermissionsActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The rationale must contain a paragraph break and no "|" character.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("\n\n"));
		assertFalse(shadowOf(dialog).getMessage().toString().contains("|"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before the permission request is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric records requestPermissions as a started activity with this action.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launcher).getNextStartedActivity().getAction());

		// Simulates the system granting the permission, with request code 1.
		launcher.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(PhotoActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void refusalStaysAndATapAsksAgain() {
		CheckPermissionsActivity launcher = Robolectric.setupActivity(CheckPermissionsActivity.class);
		// On denial nothing starts and the launcher stays open. A tap on m_rlMain must then show a
		// new dialog, not the same one.
		launcher.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertFalse(launcher.isFinishing());
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		launcher.findViewById(R.id.m_rlMain).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first);
	}

	@Test
	public void startUpPreparesFoldersAndReachesTheEngine() {
		start(null);
		for (String folder : new String[] {"previews", "users", "gifs", ".temp"})
			assertTrue(folder, new File(Globals.MainFolder + "/" + folder + "/.nomedia").exists());
		assertTrue(new File(Globals.TempGifFolder).isDirectory());
		assertFalse(Globals.IsFullVersion);
		// jniInit must be the very first engine call, given "N" and the main folder.
		assertEquals("jniInit(N," + Globals.MainFolder + ")", CALLS.get(0));
	}

	@Test
	public void effectLinkGoesToPreviewOnceThenPlainFocusResumesAndPauseReachesEngine() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/effect/abc")).addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest must route BROWSABLE http links to PhotoActivity.
		assertEquals(PhotoActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ActivityController<PhotoActivity> photo = start(link);
		// The effect id is the link's last path segment, here abc.
		assertTrue(CALLS.contains("GoToPreview(abc)"));
		CALLS.clear();
		photo.get().onWindowFocusChanged(true);
		// After the link was handled at start, a later focus gain only resumes the engine and does
		// not repeat GoToPreview.
		assertEquals("[CPlusOnResume()]", CALLS.toString());

		photo.get().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/effect/xyz")));
		photo.get().onWindowFocusChanged(true);
		CALLS.clear();
		photo.pause();
		// CALLS is cleared after the second link and focus, so only the pause is checked here.
		assertEquals("[CPlusOnPause()]", CALLS.toString());
	}
}
