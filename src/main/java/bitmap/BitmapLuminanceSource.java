/*
 * Converts an Android bitmap once, in the constructor, into a grey array with one byte per pixel,
 * then serves single rows or the whole array to ZXing from that buffer. Rows are stored back to
 * back, so row y starts at index y * width.
 */
package bitmap;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public final class BitmapLuminanceSource extends LuminanceSource
{
	private final byte luminances[];

	public BitmapLuminanceSource(Bitmap bitmap)
	{
		super(bitmap.getWidth(), bitmap.getHeight());

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// Convert the entire image to a greyscale array
		luminances = new byte[width * height];

		for (int y = 0; y < height; y++)
		{
			int offset = y * width;

			for (int x = 0; x < width; x++)
			{
				int pixel = pixels[offset + x];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = pixel & 0xff;
				// Equal channels are copied as they are, e.g. (200,200,200) stores 200; otherwise
				// the value is (r+2g+b)/4, e.g. (100,200,40) gives 540 >> 2 = 135.
				if (r == g && g == b)
				{
					// Image is already greyscale, so pick any channel.
					luminances[offset + x] = (byte) r;
				}
				else
				{
					// Calculate luminance cheaply, favoring green.
					luminances[offset + x] = (byte) ((r + g + g + b) >> 2);
				}
			}
		}
	}

	@Override
	public byte[] getRow(int y, byte[] row)
	{
		if (y < 0 || y >= getHeight())
		{
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		// A null or too-short buffer is replaced; a longer one is reused, and only its first width
		// bytes are overwritten.
		if (row == null || row.length < width)
		{
			row = new byte[width];
		}
		System.arraycopy(luminances, y * width, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix()
	{
		// Returns the internal array itself, so writes by the caller change later getRow results.
		return luminances;
	}
}
