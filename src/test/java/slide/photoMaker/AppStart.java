package slide.photoMaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, as a new user meets it (README: the start command): the
 * launcher asks for storage, OK and the grant start PhotoActivity, which is created, resumed and
 * focused with the store's billing service bound. The app's log goes to the console.
 */
public class AppStart extends AppTestBase {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		installStore();
		CheckPermissionsActivity launcher = Robolectric.setupActivity(CheckPermissionsActivity.class);
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Rationale shown: " + shadowOf(rationale).getMessage());
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
		System.out.println("Permission asked: " + asked[0] + "; granted");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		launcher.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(launcher).getNextStartedActivity(); // the permission request
		Intent photoIntent = shadowOf(launcher).getNextStartedActivity();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup().get();
		photo.onWindowFocusChanged(true);
		await(() -> CALLS.toString().contains("IABInfo"));
		System.out.println("PhotoActivity running; reached the engine: " + CALLS);
	}
}
