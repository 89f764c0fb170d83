/*
 * S3Proxy runs as a separate Java process from the jar named by the s3proxy.jar system property.
 * It serves a filesystem store in a temporary folder on a free port. Once it listens, the app is
 * started and AWSManager is pointed at it through the photomaker.s3.endpoint property. The test
 * checks the notification the engine gets and the bytes that land in the bucket folder.
 */
package slide.photoMaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** Uploads to S3Proxy, the S3 stand-in, started here on 127.0.0.1 with a filesystem store. */
public class AwsTest extends AppTestBase {
	@Test
	public void uploadStoresTheFileInTheBucketAndReportsToTheEngine() throws Exception {
		File store = Files.createTempDirectory("s3").toFile();
		// The bucket photomaker is a folder in the filesystem store, made before the proxy starts.
		new File(store, "photomaker").mkdir();
		int port;
		// Opening port 0 lets the system pick a free port, which is closed again so that S3Proxy
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		File properties = new File(store, "s3proxy.properties");
		Files.writeString(properties.toPath(), "s3proxy.endpoint=http://127.0.0.1:" + port + "\ns3proxy.authorization=aws-v2-or-v4\n"
				+ "s3proxy.identity=local-identity\ns3proxy.credential=local-credential\njclouds.provider=filesystem\njclouds.filesystem.basedir=" + store + "\n");
		Process s3proxy = new ProcessBuilder("java", "-jar", System.getProperty("s3proxy.jar"), "--properties", properties.getPath())
				.redirectErrorStream(true).redirectOutput(new File(store, "s3proxy.log")).start();
		try {
			// The test waits up to about 30 seconds for the port to listen, and goes on either
			// way.
			for (int i = 0; i < 300 && !listening(port); i++) Thread.sleep(100);
			start(null);
			File photo = new File(Globals.MainFolder + "/users/a.jpg");
			Files.write(photo.toPath(), new byte[] {1, 2, 3, 4, 5});
			System.setProperty("photomaker.s3.endpoint", "http://127.0.0.1:" + port);
			AWSManager.AWS_Init("local-identity", "local-credential");

			// The upload data is the local path and the object key joined by a backquote. On
			// success the engine gets "S^" followed by the same data.
			String data = photo + "`users/a.jpg";
			AWSManager.AWS_Upload(data);
			assertEquals("PostNotification(AWS_Upload,S^" + data + ")", CALLS.get(CALLS.size() - 1));
			assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(new File(store, "photomaker/users/a.jpg").toPath()));

			// A path with no backquote and key part is reported to the engine as "F^" followed by
			// the data.
			AWSManager.AWS_Upload(photo.getPath());
			assertEquals("PostNotification(AWS_Upload,F^" + photo + ")", CALLS.get(CALLS.size() - 1));
		} finally {
			// The property is cleared and the proxy stopped and waited for even when an assertion
			// fails.
			System.clearProperty("photomaker.s3.endpoint");
			s3proxy.destroy();
			s3proxy.waitFor();
		}
	}

	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
