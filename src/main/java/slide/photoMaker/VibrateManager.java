/*
 * Plays a burst of equal-length vibrations through a vibrator that is fetched on first use; a
 * repeat count below 1 does nothing, and any failure is only logged.
 */
package slide.photoMaker;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class VibrateManager
{
	private static Vibrator m_vibrator;
	public static void Vibrate(int duration_, int repeat_)
	{
		try
		{
			if (m_vibrator == null)
				m_vibrator = (Vibrator)SlideUtil.m_context.getSystemService(Context.VIBRATOR_SERVICE);
			
			if (repeat_ >= 1)
			{
				// alternating off/on durations, starting with no delay
				long[] pattern = new long[repeat_*2];
				// Index 0 stays 0, so duration 100 and repeat 2 give {0,100,100,100}, and -1 plays
				// the pattern once.
				for (int i=1;i<pattern.length;i++)
					pattern[i] = duration_;
				m_vibrator.vibrate(pattern, -1);
			}
		}
		catch (Exception e)
		{
			Log.d("dd", "cp1 ex: " + e);
		}
	}
}
