/*
 * Tests SlideUtil's file, network, image and preference helpers. Each test first calls start(null)
 * from AppTestBase, then calls SlideUtil statics. It checks either the files left under
 * Globals.MainFolder and Globals.TempFolder or the engine calls recorded in CALLS. The web test
 * runs a local HttpServer whose handlers either echo the request path or cut a response short, so
 * both the success report and the failure report can be checked.
 */
package slide.photoMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FilesTest extends AppTestBase {
	/**
	 * Creates any missing parent folders before writing, so callers can place files in folders
	 * that do not exist yet. It returns the File so a caller can chain setLastModified. A bare
	 * name with no parent gives a null parent here, and that throws.
	 */
	static File write(String path, String text) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void webRequestsPostTheBodyAndSaveDownloads() throws Exception {
		start(null);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context serves every path that no longer context matches. The body is "body of
		// " plus the path, then a second line, so each request can be told apart by its content.
		server.createContext("/", exchange -> {
			byte[] body = ("body of " + exchange.getRequestURI().getPath() + "\nline two").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A response length of 0 makes HttpServer use chunked encoding. Ten zero bytes are
		// flushed, then the handler throws before the closing chunk, so the client gets a
		// truncated body rather than an error status.
		server.createContext("/broken", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[10]);
			exchange.getResponseBody().flush();
			throw new IOException("cut");
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			SlideUtil.ExecuteUrl("list", base + "/effects");
			// The expected notification shows the reply's two lines joined with no separator:
			// "body of /effects\nline two" arrives as "body of /effectsline two", after the tag
			// "list".
			assertTrue(await(() -> CALLS.contains("PostNotification(on_execute_url,S^list^body of /effectsline two)")));

			String path = Globals.MainFolder + "/data/saved.txt";
			SlideUtil.DownloadFile(base + "/file.txt", path);
			// A successful download reports url, path, true and an empty last field.
			assertTrue(await(() -> CALLS.contains("DownloadFileResult(" + base + "/file.txt," + path + ",true,)")));
			// The saved file keeps the newline, unlike the ExecuteUrl text above, so the bytes are
			// stored as received.
			assertEquals("body of /file.txt\nline two", Files.readString(new File(path).toPath()));

			String broken = Globals.MainFolder + "/data/broken.txt";
			SlideUtil.DownloadFile(base + "/broken", broken);
			// Only the prefix is matched, because the text after false on failure is not fixed by
			// the test.
			assertTrue(await(() -> CALLS.stream().anyMatch(call -> call.startsWith("DownloadFileResult(" + base + "/broken," + broken + ",false,"))));
			// A cut download must leave no partial file behind.
			assertFalse(new File(broken).exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void foldersAreListedInTheirOrder() throws Exception {
		start(null);
		String users = Globals.MainFolder + "/users";
		write(users + "/old.jpg", "1").setLastModified(1000000);
		write(users + "/new.jpg", "2").setLastModified(3000000);
		write(users + "/mid.txt", "3").setLastModified(2000000);
		// Names are joined by "|", newest first by modification time (3000000, 2000000, 1000000).
		// They are not sorted by name or by extension.
		assertEquals("new.jpg|mid.txt|old.jpg", SlideUtil.ListFolder(users));

		new File(users + "/Sub").mkdir();
		write(users + "/b.PNG", "4");
		// The listing starts with "..." and uses backticks both as separators and in the filter.
		// b.PNG passes ".png", so the match ignores case. The folder Sub is listed despite the
		// filter, and mid.txt is dropped.
		assertEquals("...`b.PNG`new.jpg`old.jpg`Sub", SlideUtil.GetFileList(users, ".jpg`.png"));
		// At the root there is no parent entry "...".
		assertFalse(SlideUtil.GetFileList("/", ".none").startsWith("..."));
	}

	@Test
	public void filesAreCopiedReadWrittenAndDeleted() throws Exception {
		start(null);
		String data = Globals.MainFolder + "/data";
		SlideUtil.WriteFile(data + "/a.txt", "one\ntwo");
		// ReadFile ends every line with the platform separator, hence the trailing newline once
		// separators are normalised to "\n".
		assertEquals("one\ntwo\n", SlideUtil.ReadFile(data + "/a.txt").replace(System.lineSeparator(), "\n"));
		// "one\ntwo" is 3+1+3 = 7 bytes, so WriteFile adds no newline of its own. A missing file
		// gives "0", not an error.
		assertEquals("7", SlideUtil.GetFileLengthRaw(data + "/a.txt"));
		assertEquals("0", SlideUtil.GetFileLengthRaw(data + "/none.txt"));

		SlideUtil.CopyFile(data + "/a.txt", data + "/b.txt");
		new File(data + "/inner").mkdir();
		SlideUtil.CopyFolder(data, Globals.MainFolder + "/frames");
		assertEquals("one\ntwo", Files.readString(new File(Globals.MainFolder + "/frames/b.txt").toPath()));
		assertFalse(SlideUtil.CheckFileExists(Globals.MainFolder + "/frames/inner"));

		new File(data + "/a.txt").setLastModified(1000000);
		// TouchFile must raise the modification time above 1000000 without altering the contents,
		// which the next assertion checks.
		SlideUtil.TouchFile(data + "/a.txt");
		assertTrue(new File(data + "/a.txt").lastModified() > 1000000);
		assertEquals("one\ntwo", Files.readString(new File(data + "/a.txt").toPath()));

		SlideUtil.DeleteFile(data + "/b.txt");
		assertFalse(SlideUtil.CheckFileExists(data + "/b.txt"));
		// Only files go; the subfolder inner survives and is the sole entry left.
		SlideUtil.DeleteFilesInFolder(data);
		assertEquals("inner", SlideUtil.ListFolder(data));

		new File(Globals.MainFolder + "/effects/u1").mkdir();
		// With effects/u1 present, the next id offered is u2.
		assertEquals("u2", SlideUtil.GetNewEffectId());
		write(data + "/img1.png", "");
		// Numbering counts per extension: img1.png exists, so .png gets img2, while .jpg still
		// starts at img1.
		assertEquals(data + "/img2.png", SlideUtil.GetImagePathExt(data, ".png"));
		assertEquals(data + "/img1.jpg", SlideUtil.GetImagePathExt(data, ".jpg"));
	}

	@Test
	public void savePhotoNewSizeWritesASquare() throws Exception {
		start(null);
		String source = Globals.TempFolder + "/src.png";
		PhotoTest.writeImage(source, 30, 20, 0xFFFF0000, Bitmap.CompressFormat.PNG);
		// The 30x20 source comes out 16x16, so the result is square whatever the source's
		// proportions.
		SlideUtil.SavePhotoNewSize(source, Globals.TempFolder + "/dst.jpg", 16);
		Bitmap saved = BitmapFactory.decodeFile(Globals.TempFolder + "/dst.jpg");
		assertEquals(16, saved.getWidth());
		assertEquals(16, saved.getHeight());
	}

	@Test
	public void effectPackagesZipAndUnzip() throws Exception {
		start(null);
		String effect = Globals.MainFolder + "/effects/u1";
		write(effect + "/effect.xml", "<effect/>");
		write(effect + "/layers/l1.png", "png");
		String zip = Globals.TempFolder + "/u1.zip";
		SlideUtil.ZipFolder(effect, zip);
		SlideUtil.UnzipFile(zip, Globals.MainFolder + "/effects/u2");
		assertEquals("<effect/>", Files.readString(new File(Globals.MainFolder + "/effects/u2/effect.xml").toPath()));
		assertEquals("png", Files.readString(new File(Globals.MainFolder + "/effects/u2/layers/l1.png").toPath()));

		// A hand-built archive: two entries under a single top folder pack/ and one "../" entry.
		// Each entry's content is its own name, so a read-back shows which entry landed where.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] {"pack/effect.xml", "pack/layers/l1.png", "../escaped.txt"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		SlideUtil.UnzipFile(zip, Globals.MainFolder + "/effects/u3");
		// The leading pack/ folder is stripped, so entries land directly in u3.
		assertEquals("pack/effect.xml", Files.readString(new File(Globals.MainFolder + "/effects/u3/effect.xml").toPath()));
		assertTrue(new File(Globals.MainFolder + "/effects/u3/layers/l1.png").exists());
		assertFalse(new File(Globals.MainFolder + "/effects/u3/pack").exists());
		// The "../" entry must not be written beside u3, one level above the target.
		assertFalse(new File(Globals.MainFolder + "/effects/escaped.txt").exists());
	}

	@Test
	public void preferencesRoundTripAndDefault() {
		start(null);
		// Before anything is set, each getter returns the default passed in.
		assertEquals("d", SlideUtil.GetPrefString("s", "d"));
		assertEquals(7L, SlideUtil.GetPrefLong("l", 7L));
		assertEquals(1.5f, SlideUtil.GetPrefFloat("f", 1.5f), 0);
		assertEquals(3, SlideUtil.GetPrefInt("i", 3));
		assertTrue(SlideUtil.GetPrefBool("b", true));
		SlideUtil.SetPrefString("s", "v");
		// 1L << 40 lies outside int range, so this checks that longs are stored without
		// truncation.
		SlideUtil.SetPrefLong("l", 1L << 40);
		SlideUtil.SetPrefFloat("f", 2.25f);
		SlideUtil.SetPrefInt("i", -4);
		SlideUtil.SetPrefBool("b", false);
		assertEquals("v", SlideUtil.GetPrefString("s", "d"));
		assertEquals(1L << 40, SlideUtil.GetPrefLong("l", 7L));
		assertEquals(2.25f, SlideUtil.GetPrefFloat("f", 1.5f), 0);
		assertEquals(-4, SlideUtil.GetPrefInt("i", 3));
		assertFalse(SlideUtil.GetPrefBool("b", true));
	}
}
