/*
 * Static helpers for number parsing, bitmap loading, memory estimates, ids, URL building and file
 * work. File access goes through SafeFileInputFactory and SafeFileOutputFactory. Either can hand
 * back a null stream, and the callers treat that as a quiet early return instead of an error.
 * Bitmap loading measures the image first, then picks a sample size and retries with coarser
 * sampling when memory runs out. Several helpers read PlayeApp.instance, so the application object
 * must exist before they are called.
 */
package com.ralrevik.playe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ralrevik.data.ProductDetailData;
import com.ralrevik.permission.PermissionManager;
import com.ralrevik.storage.SafeFileInputFactory;
import com.ralrevik.storage.SafeFileOutputFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

public class PlayeUtils {
	/**
	 * The body is empty, so anything passed here is discarded.
	 */
	public static void debugLog(Object content) {
	}

	public static void logError(String content) {
	    Log.e("Digital", content);
	}
	
	/**
	 * Both null and unparsable input give defValue. For example, "12a" returns defValue and prints
	 * the stack trace.
	 */
	public static int parseIntSafe(String value, int defValue) {
		int iData = defValue;
		if(null != value){
			try{
				iData = Integer.parseInt(value);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		return iData;
	}
	
	/**
	 * Commas are removed first, so "1,234.5" parses to 1234.5. Null or bad input gives 0.
	 */
	public static float parseFloatSafe(String value) {
		float iData = 0.0f;
		if(null != value){
			try{
				iData = Float.parseFloat(value.replace(",", ""));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		return iData;
	}
	
	public static double parseDoubleSafe(String value) {
		double dData = 0.0;
		if(null != value){
			try{
				dData = Double.parseDouble(value.replace(",", ""));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		return dData;
	}
	
	/**
	 * There is no null check, but Integer.parseInt(null) throws NumberFormatException, so null
	 * still returns defaultValue.
	 */
	public static int parseIntOrDefault(String value, int defaultValue) {
		int iData = defaultValue;
		try{
			iData = Integer.parseInt(value);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		return iData;
	}
	
	/**
	 * Returns null when either limit is zero, the file is missing or no stream can be opened. It
	 * throws IOException "EOOM" after repeated out-of-memory failures and "EIO" when decoding
	 * yields no bitmap.
	 */
	public static Bitmap decodeScaledBitmap(File file, int maxW, int maxH) throws IOException {
		if (maxW == 0 || maxH == 0) {
			return null;
		}
		if (file == null || !file.exists()) {
			return null;
		}
		
		SafeFileInputFactory safeFactory = new SafeFileInputFactory(true);
		InputStream input = safeFactory.openInputStream(file);
		if (input == null) {
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the width and height. No pixels are allocated, and the stream
		// is reopened for the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(input, null, options);
		input.close();
		
		// Example: a 4000x3000 image with limits 1000x1000 gives ceil(4) and ceil(3), so the
		// sample size is 4. A factor of 1 or less leaves options null, which means a full-size
		// decode.
		double sampleSizeW = Math.ceil((float)options.outWidth / maxW);
		double sampleSizeH = Math.ceil((float)options.outHeight / maxH);
		double maxSampleSize = Math.max(sampleSizeW, sampleSizeH);
		
		options = (maxSampleSize > 1)? new BitmapFactory.Options() : null;
		if (options != null) {
			options.inSampleSize = (int)maxSampleSize;
		}
		
		Bitmap bmp = null;
		int tryCnt = 0;
		boolean isOOMOccurred = false;
		// Each out-of-memory error closes the stream, requests a collection and doubles
		// inSampleSize. A null options starts at 1, giving 2. The loop stops after five failures,
		// and bmp stays null in that case.
		while (true) {
			try {
				input = new SafeFileInputFactory(true).openInputStream(file);
				if (input == null) {
					return null;
				}
				bmp = BitmapFactory.decodeStream(input, null, options);
				input.close();
				break;
			} catch (OutOfMemoryError e) {
				isOOMOccurred = true;
				if (input != null) {
					input.close();
				}
				System.gc();
				if (options == null) {
					options = new BitmapFactory.Options();
					options.inSampleSize = 1;
				}
				options.inSampleSize *= 2;
				logError("Downsampling image due to lack of memory: " + options.inSampleSize);
				tryCnt++;
				if (tryCnt >= 5) {
					break;
				}
			}
		}
		
		// A decode that returns null without any out-of-memory error, such as a file that is not
		// an image, ends up here as "EIO".
		if (bmp == null) {
			if (isOOMOccurred) {
				logError("Error loading bitmap (OutOfMemoryError)");
				throw new IOException("EOOM");
			} else {
				logError("Error loading bitmap.");
				throw new IOException("EIO");
			}
		}
		
		return bmp;
    }
	
	/**
	 * Decodes at full size. It returns null when the stream cannot be opened or when decoding
	 * fails or throws.
	 */
	public static Bitmap decodeBitmap(File file) {
		InputStream input = null;
		Bitmap bmp =null;
		try {
			SafeFileInputFactory safeFactory = new SafeFileInputFactory(true);
			input = safeFactory.openInputStream(file);
			if (input == null) {
				return null;
			}
			bmp = BitmapFactory.decodeStream(input, null, null);
			input.close();
			return bmp;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if (input != null) {
				try {
					input.close();
				} catch (IOException e1) {
					e1.printStackTrace();

				}
			}
		}
		return bmp;
	}
	
	@SuppressLint("NewApi")
	public static int getBitmapSize(Bitmap bmp) {
		if (bmp == null) {
			return 0;
		} else if (Build.VERSION.SDK_INT <= 11) {
			return bmp.getRowBytes() * bmp.getHeight();
		} else {
			return bmp.getByteCount();
		}
	}
	
	public static long getAvailableMemory() {
		Runtime rt = Runtime.getRuntime();
		// maxMemory minus totalMemory is heap the VM may still claim. Adding the free part of the
		// current heap gives the usable Java heap.
		long totalMemory = rt.maxMemory() - rt.totalMemory();
		long freeMemory = rt.freeMemory();
		long availableMem = 0;
		if (Build.VERSION.SDK_INT < 11) {
			// Below API 11 the native heap in use is also subtracted. The result is clamped so it
			// is never negative.
			availableMem = freeMemory + totalMemory - Debug.getNativeHeapAllocatedSize();
		} else {
			availableMem = freeMemory + totalMemory;
		}
		availableMem = Math.max(0, availableMem);
		return availableMem;
	}
	
	/**
	 * Returns a value in [min, max). max must be greater than min, or nextInt throws
	 * IllegalArgumentException.
	 */
	public static int randomInRange(int min, int max) {
		Random rand = new Random();
		int result = rand.nextInt(max - min) + min;
		return result;
	}
	
	public static String generateUniqueId() {
		long time = PlayeApp.instance.getClock().getTime();
		// The timestamp and a random value from 1 to 0x7ffffffe are joined as decimal strings with
		// no separator.
		long rand = randomInRange(1, 0x7fffffff);
		String uid = String.valueOf(time) + String.valueOf(rand);
		return uid;
	}
	
	public static String urlEncode(String url) {
        String encodedUrl = "";
        try{
            // "UTF8" is an accepted Java alias for UTF-8. An unsupported charset would leave the
            // result empty.
            encodedUrl = URLEncoder.encode(url, "UTF8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return encodedUrl;
    }
	
	/**
	 * Copies in 1 KB chunks. If either stream cannot be opened it returns without copying and
	 * without throwing, and the finally block closes whatever was opened.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		InputStream input = null;
		FileOutputStream output = null;
        try {
            SafeFileInputFactory safeInputFactory = new SafeFileInputFactory(true);
        	input = safeInputFactory.openInputStream(src);
        	if (input == null) {
        		return;
        	}
        	SafeFileOutputFactory safeOutputFactory = new SafeFileOutputFactory(true);
        	output = safeOutputFactory.openOutputStream(dest);
        	if (output == null) {
        		return;
        	}
        	byte[] buffer = new byte[1024];
        	int len = 0;
        	while ((len = input.read(buffer)) != -1) {
        		output.write(buffer, 0, len);
        	}
        } finally {
        	if (input != null) {
        		input.close();
        	}
        	if (output != null) {
        		output.close();
        	}
        }
	}
	
	/**
	 * Returns 0 without read-storage permission. Starting at offset 6, it reads one header byte
	 * per frame. Bits 3 to 6 of that byte index sampleTable, and the offset advances by the table
	 * entry plus 1. Example: header 0x3C gives index 7, so the step is 32. When the offset passes
	 * the end or no byte can be read, the result is (fileSize - 6) / 650 plus 20 per frame
	 * counted.
	 */
	public static long estimateVideoDuration(File srcFile) throws IOException {
		long durationInMS = 0;
		
		if (!PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return 0;
		}
		
		// Frame sizes indexed by the frame type read from each frame header
		int[] sampleTable = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
		int numSamples = 0;
		byte size[] = new byte[1];
		boolean done = false;
		long sizeDuration = -1;
		
		long fileSize = 0;
		int off = 6;
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(srcFile, "r");
			fileSize = srcFile.length();
			while (!done) {
				if (off > fileSize) {
					sizeDuration = (fileSize > 0)? (fileSize - 6) / 650 : 0;
					done = true;
					break;
				}
				
				file.seek(off);
				if (file.read(size, 0, 1) == 1) {
					// The byte is signed, but the mask keeps the index within 0 to 15. Entries 9
					// to 15 are 0, so those frames advance by one byte.
					off += sampleTable[(size[0] >> 3) & 0x0F] + 1;
					numSamples++;
				} else {
					sizeDuration = (fileSize > 0)? (fileSize - 6) / 650 : 0;
					done = true;
				}
			}
			
			durationInMS = sizeDuration + numSamples * 20;
		} finally {
			if (file != null) {
				file.close();
			}
		}
		
		return durationInMS;
	}
	
	/**
	 * Only the three pure rotations map to degrees. Normal, flipped or transposed orientations, a
	 * missing tag and read errors all return 0.
	 */
	public static int getExifRotation(String path) {
		int degrees = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
            	break;
            }		
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degrees;
	}
	
	/**
	 * The query is appended directly to url, so url must already end with "?" or "&". The Build
	 * strings and the MAC address go through urlEncode. imsi, imei, androidId and language are
	 * appended as they are.
	 */
	@SuppressWarnings("deprecation")
	public static String buildRequestUrl(Context context, String url) {
		String model = Build.MODEL;// 手机型号
        model = urlEncode(model);
        String product = Build.PRODUCT;// 产品
        product = PlayeUtils.urlEncode(product);
        String brand = Build.BRAND;
        brand = PlayeUtils.urlEncode(brand);
        String version = android.os.Build.VERSION.RELEASE;; // Android系统版本号
        version = PlayeUtils.urlEncode(version);
        String manufacturer = android.os.Build.MANUFACTURER;
        manufacturer = PlayeUtils.urlEncode(manufacturer);
        Context appContext = context.getApplicationContext();

        String imsi = null;
        String imei = null;
    	// The phone identifiers are read only with READ_PHONE_STATE. Otherwise imsi gets the fixed
    	// value below and imei is left empty.
    	if (PermissionManager.getInstance().hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
    		TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
            imei = tm.getDeviceId();
    	}
        if(imsi == null) {
            imsi = "460001234567890";
        }
        if(imei == null) {
            imei = "";
        }
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
        	androidId = "";
        }
        
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        
        PackageManager pkgMgr = appContext.getPackageManager();
        PackageInfo info = null;
        String pkgVersion = "";
        try {
        	info = pkgMgr.getPackageInfo(appContext.getPackageName(), 0);
            // versionName may be null, which puts the text "null" into swver.
            pkgVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        String macInfo = wifi.getConnectionInfo().getMacAddress();
        macInfo = (macInfo != null)? urlEncode(macInfo) : "";
        
        String requestUrl = url;
        String language = PlayeApp.instance.getLanguage();
        requestUrl+="cid="+"0000"+"&imsi="+imsi+"&imei="+imei+"&androidid="+androidId
        		+"&manufacturer="+manufacturer+"&version="+version+"&model="+model+"&product="+product+"&brand="+brand
        		+"&NetworkType="+PlayeService.networkType
                +"&w="+dm.widthPixels+"&h="+dm.heightPixels+"&type="+"14"+"&free="+"0"
                +"&mac="+macInfo+"&swver="+pkgVersion+"&sver=1.3&pkgName="+context.getPackageName()+"&mfg=MAX100_00150720&app=Playe"
                + "&lang=" + language;
        return requestUrl;
    }
	
	/**
	 * Logs the bitmap even when it is null. A null or already recycled bitmap is left alone.
	 */
	public static void recycleBitmap(Bitmap bmp) {
	    logError("[RecyleBitmap]bmp:" + bmp);
		if (bmp != null && !bmp.isRecycled()) {
		    bmp.recycle();
		}
	}
	
	/**
	 * Big-endian order: 0x01020304 becomes {1, 2, 3, 4}, and 258 becomes {0, 0, 1, 2}.
	 */
	public static byte[] intToBytes(int value)
    {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 24) & 0xFF);
        src[1] = (byte) ((value >> 16) & 0xFF);
        src[2] = (byte) ((value >> 8) & 0xFF);
        src[3] = (byte) (value & 0xFF);
        return src;
    }
	public static String bytesToString(byte[] value){
		// Decodes with the platform default charset.
		return new String(value);
	}

    /**
     * Checks the same ID set as isExcludedEntity, so both lists must change together.
     * productDetail must not be null.
     */
    public static boolean isExcludedProduct(ProductDetailData productData) {
        return productData.productDetail.entity_id == 62987 ||
                productData.productDetail.entity_id == 63011 ||
                productData.productDetail.entity_id == 63202 ||
                productData.productDetail.entity_id == 63213 ||
                productData.productDetail.entity_id == 63214 ||
                productData.productDetail.entity_id == 63215;
    }

    public static boolean isExcludedEntity(int entityId) {
        return (entityId == 62987 ||
                entityId == 63011 ||
                entityId == 63202 ||
                entityId == 63213 ||
                entityId == 63214 ||
                entityId == 63215);
    }

    private static FileOutputStream logStream = null;
	private static String cachedValue = null;
}
