/*
 * The app's device helpers are exercised under Robolectric after start. Sensors are fed with
 * events through ShadowSensorManager and read back from SensorsManager's static fields. The file
 * also covers the vibrator, text drawing into a bitmap, and SlideUtil's small helpers for the
 * engine.
 */
package slide.photoMaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.Gravity;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class DeviceTest extends AppTestBase {
	/**
	 * 19 and 21 are Android's step counter and heart rate sensor types, given by number.
	 */
	static final int STEPS = 19, HEART = 21;

	static void send(ShadowSensorManager sensors, Sensor sensor, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
	}

	@Test
	public void sensorsRunOnlyWhenNeededAvailableAndResumed() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor steps = ShadowSensor.newInstance(STEPS), heart = ShadowSensor.newInstance(HEART);
		for (Sensor sensor : new Sensor[] {acc, mag, steps, heart}) sensors.addSensor(sensor);
		ActivityController<PhotoActivity> photo = start(null);
		// With the fifth flag false, the heart rate sensor gets no listener while the
		// accelerometer, compass field and step counter do. The gyroscope was never added and is
		// not running.
		SensorsManager.SetNeedsSensors(true, true, true, true, false);
		for (Sensor sensor : new Sensor[] {acc, mag, steps}) assertTrue(sensors.hasListener(SensorsManager.m_sensorListener, sensor));
		assertFalse(sensors.hasListener(SensorsManager.m_sensorListener, heart));
		assertFalse(SensorsManager.m_sensorStates.get(Sensor.TYPE_GYROSCOPE).IsRunning);
		SensorsManager.SetNeedsSensors(true, true, true, true, true);

		send(sensors, acc, 0, 0, 0);
		// After X readings of 0 and then 10, the stored X is 1.5 rather than the raw 10.
		send(sensors, acc, 10, 0, 10);
		assertEquals(1.5f, SensorsManager.m_propSensorAccelerometerX, 1e-5);
		send(sensors, mag, 0, -30, 0);
		// With this field and the last acceleration, the compass heading is 180 degrees.
		assertEquals(180f, SensorsManager.m_propSensorCompass, 0.01);

		send(sensors, heart, 72);
		// The second reading of 0.5 is not taken, and the heart rate stays at 72.
		send(sensors, heart, 0.5f);
		assertEquals(72f, SensorsManager.m_propSensorHeartRate, 0);

		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// The pedometer preference holds the day of the year and the counter's value at the start
		// of that day, separated by a comma. With 10200 stored, a counter of 10500 gives 300
		// steps.
		SlideUtil.SetPrefString("pedometer", today + ",10200");
		send(sensors, steps, 10500);
		assertEquals(300f, SensorsManager.m_propSensorStepCount, 0);
		send(sensors, steps, 10600);
		assertEquals(400f, SensorsManager.m_propSensorStepCount, 0);
		// A counter below the stored base (50 < 10200) starts over: steps become 0 and the stored
		// base becomes 50.
		send(sensors, steps, 50);
		assertEquals(0f, SensorsManager.m_propSensorStepCount, 0);
		assertEquals(today + ",50", SlideUtil.GetPrefString("pedometer", ""));

		photo.pause();
		// Pausing the activity removes every sensor listener.
		assertTrue(sensors.getListeners().isEmpty());
		// The stored day is always a different day from today; for example, day 40 stores day 41
		// and day 365 stores day 1. After resume, the first reading of 500 becomes the base, so
		// 520 gives 20 steps.
		SlideUtil.SetPrefString("pedometer", (today % 365 + 1) + ",100");
		photo.resume();
		send(sensors, steps, 500);
		send(sensors, steps, 520);
		assertEquals(20f, SensorsManager.m_propSensorStepCount, 0);
	}

	@Test
	public void vibratePlaysThePatternOnce() {
		start(null);
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// A count of 0 starts no vibration. A count of 2 gives an immediate start and two 100 ms
		// buzzes with a 100 ms gap, and a repeat of -1 means the pattern plays once.
		VibrateManager.Vibrate(100, 0);
		assertFalse(shadowOf(vibrator).isVibrating());
		VibrateManager.Vibrate(100, 2);
		assertArrayEquals(new long[] {0, 100, 100, 100}, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());
	}

	/** The bounds of what is not white, as {left, top, right, bottom}. */
	static int[] ink(Bitmap bitmap) {
		// The box starts inside out (left at the width, right at -1), so an all-white bitmap
		// returns it unchanged.
		int[] box = {bitmap.getWidth(), bitmap.getHeight(), -1, -1};
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) != Color.WHITE) box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
		return box;
	}

	static int[] drawn(int alignH, int alignV) {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setTextSize(20);
		// "MM" is drawn at text size 20 into the whole 200 by 100 bitmap with the given alignment.
		SlideUtil.DrawText(new Canvas(bitmap), paint, "MM", new Rect(0, 0, 200, 100), alignH, alignV);
		return ink(bitmap);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawTextPlacesTextByItsAlignment() {
		start(null);
		int[] topLeft = drawn(Gravity.LEFT, Gravity.TOP), bottomRight = drawn(Gravity.RIGHT, Gravity.BOTTOM), centre = drawn(Gravity.CENTER, Gravity.CENTER);
		// Top-left text must start within 10 px of the left edge and 15 px of the top.
		assertTrue(topLeft[0] < 10 && topLeft[1] < 15);
		assertTrue(bottomRight[2] > 190 && bottomRight[3] > 80);
		// The ink's midpoint must lie within 4 px of the centre horizontally and within 6 px
		// vertically.
		assertEquals(100, (centre[0] + centre[2]) / 2, 4);
		assertEquals(50, (centre[1] + centre[3]) / 2, 6);
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp-xhdpi")
	public void helpersForTheEngine() {
		start(null);
		// The qualifiers give 320 by 480 dp at xhdpi, which is twice the base density. So 10 dp is
		// 20 px, and the screen is 640 by 960 px, which with the display's dpi gives the diagonal
		// in inches.
		assertEquals(20, SlideUtil.DPtoPX(10));
		assertEquals(Math.hypot(640 / Globals.DisplayMetrics.xdpi, 960 / Globals.DisplayMetrics.ydpi), SlideUtil.GetDeviceSizeInches(), 1e-4);
		// The data has four groups separated by "~", each group a backquote-separated list of 7,
		// 7, 12 and 12 names.
		String[] groups = SlideUtil.GetI18NData().split("~");
		assertEquals(4, groups.length);
		int[] sizes = {7, 7, 12, 12};
		for (int i = 0; i < 4; i++) assertEquals(sizes[i], groups[i].split("`").length);
		assertTrue(groups[0].startsWith("Sun`Mon") && groups[1].startsWith("Sunday`") && groups[3].endsWith("`December"));
		assertEquals("12ab34", SlideUtil.ColorToHex(0xFF12AB34));
		// EscapeSimple drops the backquote and tilde separators, and null gives an empty string.
		assertEquals("abc", SlideUtil.EscapeSimple("a`b~c"));
		assertEquals("", SlideUtil.EscapeSimple(null));
		assertEquals(new GregorianCalendar(2020, 1, 3).getTime(), SlideUtil.StripTime(new GregorianCalendar(2020, 1, 3, 13, 45, 12).getTime()));
		assertEquals(2f, SlideUtil.SafeDivide(6, 3), 0);
		// Dividing by 0 returns the numerator unchanged.
		assertEquals(5f, SlideUtil.SafeDivide(5, 0), 0);
		assertEquals("gif", SlideUtil.GetExtension("a.gif"));
		// GetExtension returns gif only for a gif name, and jpg for any other, such as png.
		assertEquals("jpg", SlideUtil.GetExtension("a.png"));
		// The extension is matched without regard to case.
		assertEquals("image/gif", SlideUtil.GetMimeType("A.GIF"));
		assertEquals("image/jpeg", SlideUtil.GetMimeType("a.jpg"));
	}
}
