/*
 * Tests animated GIF building and splitting, and photo import from the gallery or camera. Helpers
 * write solid-colour images and build a three-frame GIF. importPhoto drives the pick request and
 * the result delivery. It then returns the single engine call made on the next focus gain, which
 * names the saved files.
 */
package slide.photoMaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PhotoTest extends AppTestBase {
	/**
	 * Opaque red, green and blue in ARGB order, one per GIF frame.
	 */
	static final int[] COLOURS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

	static void writeImage(String path, int width, int height, int colour, Bitmap.CompressFormat format) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(path)) { bitmap.compress(format, 100, out); }
	}

	static void assertColour(int expected, String path) {
		// Samples pixel (1,1). Shifts 0, 8 and 16 pick blue, green and red; alpha is not compared.
		// Each channel may be off by 24, so lossy JPEG output still passes.
		int actual = BitmapFactory.decodeFile(path).getPixel(1, 1);
		for (int shift = 0; shift <= 16; shift += 8)
			assertEquals(path, (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 24);
	}

	static String createGif() throws Exception {
		// Three 8x6 PNG frames named frame1 to frame3, matched to the delays 100, 200 and 300.
		for (int i = 1; i <= 3; i++) writeImage(Globals.TempGifFolder + "/frame" + i + ".png", 8, 6, COLOURS[i - 1], Bitmap.CompressFormat.PNG);
		String gif = Globals.TempFolder + "/anim.gif";
		SlideUtil.CreateAnimatedGif("100,200,300", gif);
		return gif;
	}

	/** Picks the file in the gallery (or takes it as the camera's photo), hands the result to the app and returns what the engine gets on focus. */
	String importPhoto(PhotoActivity photo, boolean fromLibrary, String imageType, File source) throws Exception {
		String folder = Globals.MainFolder + "/users";
		SlideUtil.GetPhoto(fromLibrary, imageType, folder);
		ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(fromLibrary ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		Intent result = new Intent();
		if (fromLibrary) result.setData(Uri.fromFile(source));
		else Files.copy(source.toPath(), new File(Globals.TempCameraRawPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(photo).receiveResult(request.intent, Activity.RESULT_OK, result);
		// Clearing just before the focus change makes the single expected call the import report.
		CALLS.clear();
		photo.onWindowFocusChanged(true);
		assertEquals(1, CALLS.size());
		return CALLS.get(0);
	}

	@Test
	public void animatedGifRoundTripKeepsFramesColoursAndDelays() throws Exception {
		start(null);
		String gif = createGif();
		// The decoded frames are written to GetPhotoFolder, so it is set before decoding.
		Globals.GetPhotoFolder = Globals.MainFolder + "/gifs";
		// The number before "|" is 200 for delays of 100, 200 and 300. The three frames follow as
		// img1 to img3.jpg.
		assertEquals("200|img1.jpg`img2.jpg`img3.jpg", SlideUtil.DecodeAnimatedGif(gif));
		for (int i = 1; i <= 3; i++) assertColour(COLOURS[i - 1], Globals.GetPhotoFolder + "/img" + i + ".jpg");
	}

	@Test
	public void importedPhotosAreSavedAndNamedToTheEngine() throws Exception {
		PhotoActivity photo = start(null).get();
		String users = Globals.MainFolder + "/users/";
		File jpeg = new File(Globals.TempFolder, "pick.jpg");
		writeImage(jpeg.getPath(), 40, 30, 0xFF336699, Bitmap.CompressFormat.JPEG);

		assertEquals("GrabbedPhotoCallback(img1.jpg)", importPhoto(photo, true, "", jpeg));
		// A JPEG picked with an empty type is copied byte for byte.
		assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(new File(users + "img1.jpg").toPath()));

		// Type "G" with a non-GIF reports not_gif and saves nothing, since the next GIF's frames
		// start at img2.
		assertEquals("GrabbedPhotoCallback(not_gif)", importPhoto(photo, true, "G", jpeg));

		// Frame numbering continues after img1.jpg, so the third, blue frame becomes img4.jpg.
		assertEquals("GrabbedPhotoCallback(200|img2.jpg`img3.jpg`img4.jpg)", importPhoto(photo, true, "G", new File(createGif())));
		assertColour(COLOURS[2], users + "img4.jpg");

		File large = new File(Globals.TempFolder, "large.png");
		writeImage(large.getPath(), 1300, 500, 0xFF00FF00, Bitmap.CompressFormat.PNG);
		// The PNG keeps its extension and starts its own numbering at img1.png.
		assertEquals("GrabbedPhotoCallback(img1.png)", importPhoto(photo, true, "", large));
		Bitmap saved = BitmapFactory.decodeFile(users + "img1.png");
		assertEquals(650, saved.getWidth());
		// 1300x500 is stored as 650x250, half on each side with the 13:5 ratio kept.
		assertEquals(250, saved.getHeight());

		// A camera import with type "J" continues the .jpg numbering at img5.
		assertEquals("GrabbedPhotoCallback(img5.jpg)", importPhoto(photo, false, "J", jpeg));
		assertTrue(new File(users + "img5.jpg").length() > 0);
	}
}
