package slide.photoMaker;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a whole GIF at once: read decodes every frame, which getFrame then hands out by index.
 * The format itself is left to Glide's GIF decoder.
 */
public class GifDecoder
{
	private StandardGifDecoder m_decoder;
	private ArrayList<Bitmap> m_frames = new ArrayList<Bitmap>();
	
	public int read(InputStream in_) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SlideUtil.copy(in_, bytes);
		
		m_decoder = new StandardGifDecoder(new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider()
		{
			@Override
			public Bitmap obtain(int width, int height, Bitmap.Config config) { return Bitmap.createBitmap(width, height, config); }
			@Override
			public void release(Bitmap bitmap) {}
			@Override
			public byte[] obtainByteArray(int size) { return new byte[size]; }
			@Override
			public void release(byte[] bytes) {}
			@Override
			public int[] obtainIntArray(int size) { return new int[size]; }
			@Override
			public void release(int[] array) {}
		});
		int status = m_decoder.read(bytes.toByteArray());
		
		// The decoder takes a new bitmap from the provider for each frame, so the frames can be kept.
		for (int i = 0; i < m_decoder.getFrameCount(); i++)
		{
			m_decoder.advance();
			m_frames.add(m_decoder.getNextFrame());
		}
		return status;
	}
	
	public int getFrameCount()
	{
		return m_frames.size();
	}
	
	public int getLoopCount()
	{
		return m_decoder.getNetscapeLoopCount();
	}
	
	public Bitmap getFrame(int n_)
	{
		return m_frames.get(n_);
	}
	
	public int getDelay(int n_)
	{
		return m_decoder.getDelay(n_);
	}
}
