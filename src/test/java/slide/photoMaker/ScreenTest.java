/*
 * Tests PhotoActivity's on-screen features: share intents, the overlaid text field, the input
 * dialog and the ad views. Each test starts the activity and calls its static entry points. It
 * then checks view state, the engine calls recorded in CALLS, or the "ads" log lines. Sharing
 * registers LegacyMediaStore before start so photo inserts succeed.
 */
package slide.photoMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

public class ScreenTest extends AppTestBase {
	static long logged(String message) {
		// Counts log lines under the tag "ads" whose message equals the given text exactly.
		return ShadowLog.getLogsForTag("ads").stream().filter(log -> log.msg.equals(message)).count();
	}

	/** The media store as a device keeps it for an app that targets API 23: it takes a file's path (Robolectric's own refuses). */
	public static class LegacyMediaStore extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		/**
		 * Every insert answers id 1, which is why the share test expects .../media/1 for both
		 * files.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void sharePhotoOffersAChooserOfSend() throws Exception {
		// Registered before start so SharePhoto's insert reaches this provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
		start(null);
		for (String name : new String[] {"a.jpg", "b.gif"}) {
			File photo = new File(Globals.MainFolder + "/users/" + name);
			photo.createNewFile();
			SlideUtil.SharePhoto(photo.getPath(), "Subject", "Text");
			Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals("content://media/external/images/media/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
			// The MIME type follows the file extension: .gif gives image/gif, anything else here
			// image/jpeg.
			assertEquals(name.endsWith(".gif") ? "image/gif" : "image/jpeg", send.getType());
		}
	}

	@Test
	public void textFieldShowsTypesAndCloses() {
		PhotoActivity photo = start(null).get();
		EditText field = photo.findViewById(R.id.m_editText);
		CALLS.clear();
		PhotoActivity.ShowKeyboard(10, 20, 300, 40, "hello", false, true, true, false, false);
		assertEquals(View.VISIBLE, field.getVisibility());
		// The second argument, 20, becomes the field's top margin.
		assertEquals(20, ((ViewGroup.MarginLayoutParams) field.getLayoutParams()).topMargin);
		// The cursor lands after "hello", at 5.
		assertEquals(5, field.getSelectionStart());
		// Showing the field makes no engine call.
		assertTrue(CALLS.isEmpty());

		field.append("!");
		// Each edit reports the whole current text.
		assertEquals("[KeyboardTextChanged(hello!)]", CALLS.toString());
		field.setSelection(0, 5);
		// The inserted text replaces the selection 0..5, so "hello!" becomes "bye!".
		PhotoActivity.AddKeyboardText("bye");
		assertEquals("bye!", PhotoActivity.GetKeyboardText());
		PhotoActivity.HideKeyboard(true, true);
		assertEquals(View.GONE, field.getVisibility());

		PhotoActivity.ShowKeyboard(0, 0, 100, 40, "", true, false, false, false, false);
		CALLS.clear();
		// Back is consumed while the field is open, reported as EditTextClosed, and hides the
		// field.
		assertTrue(photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("[EditTextClosed()]", CALLS.toString());
		assertEquals(View.GONE, field.getVisibility());
	}

	@Test
	public void inputBoxSendsTheEditedText() {
		start(null);
		PhotoActivity.ShowInputBox("Name", "Your name", "old");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your name", shadowOf(dialog).getMessage().toString());
		((EditText) shadowOf(dialog).getView()).setText("new");
		CALLS.clear();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking OK sends the edited text, not the initial "old".
		assertEquals("[DialogOK(new)]", CALLS.toString());

		PhotoActivity.ShowInputBox("Name", "", "old");
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(second != dialog);
		// "" + null would be "null", so an empty message must be an empty string, not absent.
		assertEquals("", "" + shadowOf(second).getMessage());
	}

	@Test
	public void adsLoadShowAndReload() {
		PhotoActivity photo = start(null).get();
		View banner = photo.findViewById(R.id.ad_view);
		PhotoActivity.RequestAd();
		// The second request must not load another banner.
		PhotoActivity.RequestAd();
		assertEquals(1, logged("banner loaded"));
		// A loaded banner stays hidden until AnimateAd shows it.
		assertEquals(View.GONE, banner.getVisibility());
		PhotoActivity.AnimateAd(true, 300, 120);
		// A top of -1 keeps the previous margin of 120.
		PhotoActivity.AnimateAd(true, 300, -1);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(120, ((ViewGroup.MarginLayoutParams) banner.getLayoutParams()).topMargin);
		PhotoActivity.AnimateAd(false, 300, -1);
		assertEquals(View.GONE, banner.getVisibility());

		// An interstitial is loaded by the time the activity starts. Showing it triggers one more
		// load, hence a count of 2.
		assertEquals(1, logged("interstitial loaded"));
		PhotoActivity.ShowInterstitial();
		assertEquals(1, logged("interstitial shown"));
		assertEquals(2, logged("interstitial loaded"));
	}
}
