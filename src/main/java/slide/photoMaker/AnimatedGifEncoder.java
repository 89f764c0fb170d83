package slide.photoMaker;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF frame by frame: the size is taken from the first frame, each frame
 * takes the delay set last. The format itself is left to Square's GIF encoder.
 */
public class AnimatedGifEncoder
{
	private OutputStream m_out;
	private GifEncoder m_encoder;
	private int m_repeat = 0;
	private int m_delay = 0;
	
	public void start(OutputStream out_)
	{
		m_out = out_;
	}
	
	/** The number of times to loop, 0 for ever. */
	public void setRepeat(int repeat_)
	{
		m_repeat = repeat_;
	}
	
	/** The delay of the frames added next, in milliseconds. */
	public void setDelay(int delay_)
	{
		m_delay = delay_;
	}
	
	public void addFrame(Bitmap bitmap_) throws IOException
	{
		int width = bitmap_.getWidth(), height = bitmap_.getHeight();
		if (m_encoder == null) m_encoder = new GifEncoder(m_out, width, height, m_repeat);
		
		int[] argb = new int[width * height];
		bitmap_.getPixels(argb, 0, width, 0, 0, width, height);
		for (int i = 0; i < argb.length; i++) argb[i] &= 0xFFFFFF;
		m_encoder.addImage(argb, width, new ImageOptions().setDelay(m_delay, TimeUnit.MILLISECONDS));
	}
	
	public void finish() throws IOException
	{
		m_encoder.finishEncoding();
	}
}
