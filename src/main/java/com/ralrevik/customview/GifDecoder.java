package com.ralrevik.customview;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.SafeFileInputFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF file into one or more frames as Android Bitmaps.
 */
public class GifDecoder
{
	/**
	 * File read status: No errors.
	 */
	public static final int STATUS_OK = 0;
	
	/**
	 * File read status: Error decoding file (may be partially decoded)
	 */
	public static final int STATUS_FORMAT_ERROR = 1;
	
	/**
	 * File read status: Unable to open source.
	 */
	public static final int STATUS_OPEN_ERROR = 2;
	
	/**
	 * File read status: Unable to alloc limit memory
	 */
	public static final int STATUS_LIMIT_MEMORY_ERROR = 3;
	
	protected ArrayList<Frame> frames; // frames read from file
	protected int frameCount;
	
	private class Frame
	{
		public Bitmap bitmap;
		public int delay;
		public boolean transparent;
		public int disposal;
		
		public Frame(Bitmap bitmap, int delay, boolean transparent, int disposal)
		{
			this.bitmap = bitmap;
			this.delay = delay;
			this.transparent = transparent;
			this.disposal = disposal;
		}
	}
	
	// delay in milliseconds
	protected int delay = 0;
	
	/**
	 * Gets display duration for specified frame.
	 * 
	 * @param n
	 *            int index of frame
	 * @return delay in milliseconds
	 */
	public int getDelay(int n)
	{
		delay = -1;
		if ((n >= 0) && (n < frameCount))
		{
			delay = frames.get(n).delay;
		}
		return delay;
	}
	
	// max decoder pixel stack size
	protected static final int MaxStackSize = 4096;
	
	/**
	 * Recycles all decoded bitmaps and empties the frame list.
	 */
	public void clear()
	{
		if (frames != null && frames.size() > 0)
		{
			for (int i = 0; i < frames.size(); i++)
			{
				Frame frame = frames.get(i);
				if (frame != null && frame.bitmap != null && !frame.bitmap.isRecycled())
				{
					frames.get(i).bitmap.recycle();
				}
			}
		}
		frames = new ArrayList<Frame>();
		if (currentFrame != null && !currentFrame.isRecycled())
		{
			currentFrame.recycle();
		}
		currentFrame = null;
		if (lastFrame != null && !lastFrame.isRecycled())
		{
			lastFrame.recycle();
		}
		lastFrame = null;
		frameCount = 0;
	}
	
	/**
	 * Gets the image of the specified frame.
	 * 
	 * @return frame bitmap, or null if the index is out of range
	 */
	public Bitmap getFrame(int n)
	{
		return (n >= 0 && n < frameCount) ? frames.get(n).bitmap : null;
	}
	
	protected InputStream input; // BufferedInputStream
	protected int status;
	
	protected int sampleSize;
	
	// image size
	protected int screenWidth, screenHeight;
	
	// global color table used
	protected boolean hasGlobalTable;
	
	// size of global color table
	protected int globalColorSize;
	
	// global color table
	protected int[] globalColorTable;
	
	// current color table
	protected int[] activeColorTable;
	
	// iteration count (0 = repeat forever)
	protected int loopCount = 1;
	
	// background color index
	protected int bgColorIndex;
	
	// background color
	protected int bgColor;
	
	// previous bg color
	protected int lastBgColor;
	
	// pixel aspect ratio
	protected int pixelAspect;
	
	// local color table flag
	protected boolean hasLocalTable;
	
	// interlace flag
	protected boolean interlaced;
	
	// local color table size
	protected int localTableSize;
	
	// current frame parameters
	protected int frameX, frameY;
	
	protected int frameWidth, frameHeight;
	
	// transparent color flag
	protected boolean hasTransparency;
	
	// transparent color index
	protected int transIndex;
	
	protected Rect frameRect;
	
	// current frame disposal method
	protected int disposalMethod;
	
	protected int lastDisposalMethod;
	
	// local color table
	protected int[] localColorTable;
	
	// decoder working arrays
	protected byte[] block = new byte[256];
	
	protected int blockSize = 0;
	
	protected short[] prefix; // LZW decoder working array
	
	protected byte[] suffix; // LZW decoder working array
	
	protected byte[] pixelStack; // LZW decoder working array
	
	protected byte[] indexPixels; // current frame pixel indices
	
	protected int[] pixels; // current frame pixel values
	
	protected Bitmap currentFrame; // frame read from current file
	
	protected Bitmap lastFrame; // previous frame
	
	/**
	 * Reads a single byte from the input stream.
	 */
	
	protected int readByte()
	{
		try
		{
			return input.read();
		}
		catch (Exception e)
		{
			status = STATUS_FORMAT_ERROR;
			return 0;
		}
	}
	
	/** 释放内存buffers **/
	private void resetBuffers()
	{
		globalColorTable = null;
		localColorTable = null;
		activeColorTable = null;
		frameRect = null;
		prefix = null;
		suffix = null;
		pixelStack = null;
		indexPixels = null;
		pixels = null;
	}
	
	/**
	 * Reads GIF file directly from a file.
	 */
	public int readFile(String path, int afterSampleSize)
	{
		FileInputStream fileInput = null;
		int status = STATUS_OPEN_ERROR;
		try
		{
			sampleSize = afterSampleSize;
			
			SafeFileInputFactory fileInFactory = new SafeFileInputFactory(true);
			ExternalStorageFile file = new ExternalStorageFile(path, true);
			fileInput = fileInFactory.openInputStream(file);
			
			if (fileInput != null)
			{
				status = readStream(new BufferedInputStream(fileInput, 4096));
				resetBuffers();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (fileInput != null)
			{
				status = STATUS_FORMAT_ERROR;
			}
			resetBuffers();
			clear();
		}
		finally
		{
			if (fileInput != null)
			{
				try
				{
					fileInput.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return status;
		
	}
	
	/**
	 * Gets the number of frames read from file.
	 * 
	 * @return frame count
	 */
	public int getFrameCount()
	{
		return frameCount;
	}
	
	protected int[] getPixels(Bitmap bitmap)
	{
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}
	
	/**
	 * Creates new frame image from current data (and previous frames as specified by their
	 * disposition codes).
	 */
	protected boolean buildImage()
	{
		int ih = frameHeight;
		int iw = frameWidth;
		int ix = frameX;
		int iy = frameY;
		
		boolean b = false;
		
		if (pixels == null)
		{
			try
			{
				pixels = new int[screenWidth * screenHeight];
			}
			catch (OutOfMemoryError e1)
			{
				e1.printStackTrace();
				return b;
			}
		}
		
		// clear past frame
		if (lastDisposalMethod > 1)
		{
			if (lastDisposalMethod == 3)
			{
				// retrieve an earlier frame
				int n = frameCount - 2;
				if (n > 0)
				{
					lastFrame = getFrame(n - 1);
					Bitmap restored = Bitmap.createScaledBitmap(lastFrame, screenWidth, screenHeight, false);
					pixels = getPixels(restored);
					if (restored != lastFrame)
					{
						restored.recycle();
					}
				}
			}
			if (lastDisposalMethod == 2)
			{
				int c = 0;
				if (!hasTransparency)
				{
					c = lastBgColor;
				}
				for (int i = 0; i < pixels.length; i++)
				{
					pixels[i] = c;
				}
			}
		}
		
		// copy each source line to the appropriate place in the destination
		int pass = 1;
		int inc = 8;
		int iline = 0;
		for (int i = 0; i < ih; i++)
		{
			int line = i;
			if (interlaced)
			{
				if (iline >= ih)
				{
					pass++;
					switch (pass)
					{
						case 2:
						{
							iline = 4;
							break;
						}
						case 3:
						{
							iline = 2;
							inc = 4;
							break;
						}
						case 4:
						{
							iline = 1;
							inc = 2;
							break;
						}
						default:
						{
							break;
						}
					}
				}
				line = iline;
				iline += inc;
			}
			line += iy;
			if (line < screenHeight)
			{
				int k = line * screenWidth;
				int dx = k + ix; // start of line in dest
				int dlim = dx + iw; // end of dest line
				if ((k + screenWidth) < dlim)
				{
					dlim = k + screenWidth; // past dest edge
				}
				if (dlim > pixels.length)
				{
					dlim = pixels.length;
				}
				int sx = i * iw; // start of line in source
				while (dx < dlim)
				{
					// map color and insert in destination
					int index = (indexPixels[sx++]) & 0xff;
					int c = activeColorTable[index];
					if (c != 0)
					{
						pixels[dx] = c;
					}
					dx++;
				}
			}
		}
		
		try
		{
			currentFrame = Bitmap.createBitmap(pixels, screenWidth, screenHeight, Bitmap.Config.RGB_565);
			
			// scale the frame to the size used by the display mode
			Bitmap tempImage;
			switch (sampleSize)
			{
				case 1:
				{
					tempImage = Bitmap.createScaledBitmap(currentFrame, 480, 572, false);
					break;
				}
				case 2:
				case 4:
				{
					tempImage = Bitmap.createScaledBitmap(currentFrame, 239, 180, false);
					break;
				}
				default:
				{
					tempImage = Bitmap.createScaledBitmap(currentFrame, 480, 180, false);
				}
			}
			if (currentFrame != null && tempImage != null && tempImage != currentFrame)
			{
				currentFrame.recycle();
				currentFrame = tempImage;
			}
			
			b = true;
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return b;
	}
	
	/**
	 * Extracts image data from GIF file.
	 */
	protected void decompressLzw()
	{
		int npix = frameWidth * frameHeight;
		try
		{
			if ((indexPixels == null) || (indexPixels.length < npix))
			{
				indexPixels = new byte[npix]; // allocate new pixel array
			}
			if (prefix == null)
			{
				prefix = new short[MaxStackSize];
			}
			if (suffix == null)
			{
				suffix = new byte[MaxStackSize];
			}
			if (pixelStack == null)
			{
				pixelStack = new byte[MaxStackSize + 1];
			}
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			status = STATUS_LIMIT_MEMORY_ERROR;
			return;
		}
		
		// Initialize GIF data stream decoder.
		int dataSize = readByte();
		
		// code tables hold at most MaxStackSize entries
		if (dataSize < 0 || dataSize > 11)
		{
			status = STATUS_FORMAT_ERROR;
			return;
		}
		
		int clear = 1 << dataSize;
		
		int endOfInformationCode = clear + 1;
		
		int available = clear + 2;
		
		int oldCode = -1;
		
		int codeSize = dataSize + 1;
		
		int codeMask = (1 << codeSize) - 1;
		
		for (int code = 0; code < clear; code++)
		{
			prefix[code] = 0;
			suffix[code] = (byte) code;
		}
		
		// Decode GIF pixel stream.
		int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
		
		for (int i = 0; i < npix;)
		{
			if (top == 0)
			{
				
				if (bits < codeSize)
				{// Get the next byte
					
					if (count == 0)
					{// Read a new data block.
						count = readBlock();
						if (count <= 0)
						{
							break;
						}
						bi = 0;
					}
					datum += (block[bi] & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				// Get the next code.
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				
				// Interpret the code
				if ((code > available) || (code == endOfInformationCode))
				{
					break;
				}
				if (code == clear)
				{
					// Reset decoder.
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				if (oldCode == -1)
				{
					pixelStack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				if (code == available)
				{
					pixelStack[top++] = (byte) first;
					code = oldCode;
				}
				
				while (code > clear)
				{
					pixelStack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				// Add a new string to the string table
				
				if (available >= MaxStackSize)
				{
					break;
				}
				pixelStack[top++] = (byte) first;
				prefix[available] = (short) oldCode;
				suffix[available] = (byte) first;
				available++;
				if (((available & codeMask) == 0) && (available < MaxStackSize))
				{
					codeSize++;
					codeMask += available;
				}
				oldCode = inCode;
			}
			top--;
			indexPixels[pi++] = pixelStack[top];
			i++;
		}
		
		for (int i = pi; i < npix; i++)
		{
			indexPixels[i] = 0; // clear missing pixels
		}
		
	}
	
	/**
	 * Returns true if an error was encountered during reading/decoding
	 */
	protected boolean hasError()
	{
		return (status != STATUS_OK);
	}
	
	/**
	 * Initializes or re-initializes reader
	 */
	
	protected void reset()
	{
		clear();
		status = STATUS_OK;
		frameCount = 0;
		frames = new ArrayList<Frame>();
		globalColorTable = null;
		localColorTable = null;
		
	}
	
	/**
	 * Reads GIF image from stream
	 * 
	 * @param is
	 *            stream containing GIF file.
	 * @return read status code (0 = no errors)
	 */
	protected int readStream(InputStream is) throws Exception
	{
		reset();
		if (is != null)
		{
			input = is;
			readHeader();
			if (!hasError())
			{
				readContents();
				if (frameCount < 0)
				{ // this frame is bad
					status = STATUS_FORMAT_ERROR;
				}
			}
			is.close();
		}
		else
		{
			status = STATUS_OPEN_ERROR;
		}
		return status;
	}
	
	/**
	 * Reads next variable length block from input.
	 * 
	 * @return number of bytes stored in "buffer"
	 */
	protected int readBlock()
	{
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0)
		{
			try
			{
				int count = 0;
				
				while (n < blockSize)
				{
					count = input.read(block, n, blockSize - n);
					if (count == -1)
					{
						break;
					}
					n += count;
				}
				
			}
			catch (Exception e)
			{
			}
			
			if (n < blockSize)
			{
				status = STATUS_FORMAT_ERROR;
			}
		}
		return n;
	}
	
	/**
	 * Reads color table as 256 RGB integer values
	 * 
	 * @param ncolors
	 *            int number of colors to read
	 * @return int array containing 256 colors (packed ARGB with full alpha)
	 */
	protected int[] readColorTable(int ncolors)
	{
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try
		{
			n = input.read(c, 0, c.length);
		}
		catch (Exception e)
		{
		}
		if (n < nbytes)
		{
			status = STATUS_FORMAT_ERROR;
		}
		else
		{
			tab = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < ncolors)
			{
				int r = ((int) c[j++]) & 0xff;
				int g = ((int) c[j++]) & 0xff;
				int b = ((int) c[j++]) & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}
	
	/**
	 * Main file parser. Reads GIF content blocks.
	 */
	protected void readContents()
	{
		// read GIF file content blocks
		boolean done = false;
		while (!(done || hasError()))
		{
			int code = readByte();
			switch (code)
			{
			
				case 0x2C: // image separator
				{
					readImage();
					break;
				}
				case 0x21: // extension
				{
					code = readByte();
					switch (code)
					{
						case 0xf9: // graphics control extension
							readGraphicControl();
							break;
						
						case 0xff: // application extension
						{
							
							readBlock();
							String app = "";
							for (int i = 0; i < 11; i++)
							{
								app += (char) block[i]; // app id + auth code
							}
							
							if (app.equals("NETSCAPE2.0"))
							{
								readNetscapeExtension();
							}
							else
							{
								skip(); // don't care
							}
							
							break;
						}
						default: // uninteresting extension
						{
							skip();
						}
					}
					break;
				}
				case 0x3b: // terminator
					done = true;
					break;
				case 0x00: // bad byte, but keep going
					break;
				default:
					status = STATUS_FORMAT_ERROR;
			}
		}
	}
	
	/**
	 * Reads Graphics Control Extension values
	 */
	protected void readGraphicControl()
	{
		readByte(); // block size
		int packed = readByte(); // packed fields
		disposalMethod = (packed & 0x1c) >> 2; // disposal method
		if (disposalMethod == 0)
		{
			disposalMethod = 1; // elect to keep old image if discretionary
		}
		hasTransparency = (packed & 1) != 0;
		delay = readShort() * 10; // delay in milliseconds
		transIndex = readByte(); // transparent color index
		readByte(); // block terminator
	}
	
	/**
	 * Reads GIF file header information.
	 */
	protected void readHeader()
	{
		String id = "";
		for (int i = 0; i < 6; i++)
		{
			id += (char) readByte();
		}
		if (!id.startsWith("GIF"))
		{
			status = STATUS_FORMAT_ERROR;
			return;
		}
		readLogicalScreen();
		if (hasGlobalTable && !hasError())
		{
			globalColorTable = readColorTable(globalColorSize);
			bgColor = globalColorTable[bgColorIndex];
		}
	}
	
	/**
	 * Reads next frame image
	 */
	protected void readImage()
	{
		frameX = readShort(); // (sub)image position & size
		frameY = readShort();
		frameWidth = readShort();
		frameHeight = readShort();
		if (frameX < 0 || frameY < 0 || frameWidth < 0 || frameHeight < 0)
		{
			status = STATUS_FORMAT_ERROR;
			return;
		}
		int packed = readByte();
		hasLocalTable = (packed & 0x80) != 0;// 1 - local color table flag
		interlaced = (packed & 0x40) != 0; // 2- interlace flag
		// 3 - sort flag
		// 4-5 - reserved
		localTableSize = 2 << (packed & 7); // 6-8 - local color table size
		if (hasLocalTable)
		{
			localColorTable = readColorTable(localTableSize);
			
			activeColorTable = localColorTable;
		}
		else
		{
			activeColorTable = globalColorTable; // make global table active
			if (bgColorIndex == transIndex)
			{
				bgColor = 0;
			}
		}
		int save = 0;
		if (activeColorTable == null)
		{
			status = STATUS_FORMAT_ERROR; // no color table defined
		}
		else if (hasTransparency)
		{
			if (transIndex < 0 || transIndex >= activeColorTable.length)
			{
				status = STATUS_FORMAT_ERROR;
			}
			else
			{
				save = activeColorTable[transIndex];
				activeColorTable[transIndex] = 0; // set transparent color if specified
			}
		}
		if (hasError())
		{
			return;
		}
		decompressLzw();
		
		skip();
		
		if (hasError())
		{
			return;
		}
		frameCount++;
		
		if (!buildImage())
		{
			frameCount--;
			status = STATUS_LIMIT_MEMORY_ERROR;
		}
		else
		{
			frames.add(new Frame(currentFrame, delay, hasTransparency, disposalMethod));
			if (hasTransparency)
			{
				activeColorTable[transIndex] = save;
			}
			resetFrame();
		}
		
	}
	
	/**
	 * Reads Logical Screen Descriptor
	 */
	protected void readLogicalScreen()
	{
		// logical screen size
		screenWidth = readShort();
		screenHeight = readShort();
		int packed = readByte();
		
		hasGlobalTable = (packed & 0x80) != 0; // 1 : global color table flag
		// 2-4 : color resolution
		// 5 : gct sort flag
		globalColorSize = 2 << (packed & 7); // 6-8 : gct size
		bgColorIndex = readByte(); // background color index
		pixelAspect = readByte();// 像素纵横比
	}
	
	/**
	 * Reads Netscape extension to obtain iteration count
	 */
	protected void readNetscapeExtension()
	{
		do
		{
			readBlock();
			if (block[0] == 1)
			{
				
				int b1 = ((int) block[1]) & 0xff;
				int b2 = ((int) block[2]) & 0xff;
				loopCount = (b2 << 8) | b1;
			}
		}
		while ((blockSize > 0) && !hasError());
	}
	
	/**
	 * Reads next 16-bit value, LSB first
	 */
	protected int readShort()
	{
		return readByte() | (readByte() << 8);
	}
	
	/**
	 * Resets frame state for reading next image.
	 */
	protected void resetFrame()
	{
		lastDisposalMethod = disposalMethod;
		frameRect = new Rect(frameX, frameY, frameWidth, frameHeight);
		lastFrame = currentFrame;
		lastBgColor = bgColor;
		hasTransparency = false;
		delay = 0;
		localColorTable = null;
	}
	
	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	protected void skip()
	{
		do
		{
			readBlock();
		}
		while ((blockSize > 0) && !hasError());
	}
	
}
