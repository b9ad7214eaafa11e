package com.ralrevik.scan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralrevik.activity.ProductPageActivity;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code or a product barcode (EAN-13) from a picture. The picture is the intent's data
 * Uri when the starter gives one; otherwise the user picks one (there is no camera scan). With the
 * boolean extra "callback" the decoded text goes back to the starter as the "result" extra of a
 * RESULT_OK intent; without it the text is looked up as a product barcode (page type 10, request
 * 600): a product found opens its page, otherwise the answer's message is shown. A picture without
 * a readable code, or no picture, ends with RESULT_CANCELED.
 */
public class ImageScanActivity extends BaseFrameActivity {

	private static final int REQUEST_PICK_IMAGE = 1;
	private String barcode;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageType(10);
		Uri image = getIntent().getData();
		if (image != null) {
			handleImage(image);
		} else if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			try {
				startActivityForResult(pick, REQUEST_PICK_IMAGE);
			} catch (ActivityNotFoundException e) {
				fail();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK_IMAGE) {
			return;
		}
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			handleImage(data.getData());
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void handleImage(Uri image) {
		String text = decodeQrCode(loadBitmap(image));
		if (text == null) {
			fail();
			return;
		}
		if (getIntent().getBooleanExtra("callback", false)) {
			Intent result = new Intent();
			result.putExtra("result", text);
			setResult(RESULT_OK, result);
			finish();
		} else {
			barcode = text;
			findProduct();
		}
	}

	/** Sends the lookup once the service is bound (it is bound from onStart). */
	private void findProduct() {
		if (playeService != null) {
			playeService.getProductByBarcode(barcode);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					findProduct();
				}
			}, 200);
		}
	}

	@Override
	public boolean msgCallback(int msg, int state, Object content) {
		if (msg != 600) {
			return super.msgCallback(msg, state, content);
		}
		if (state == 1) {
			startActivity(new Intent(this, ProductPageActivity.class));
			setResult(RESULT_OK);
		} else {
			PlayeApp.instance.showMessage((String) content);
			setResult(RESULT_CANCELED);
		}
		finish();
		return true;
	}

	private void fail() {
		Toast.makeText(this, R.string.STR_SCAN_NO_QR_CODE, Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Decodes the picture, halved while its longer side is above 1024 pixels. Returns null when it
	 * cannot be read.
	 */
	private Bitmap loadBitmap(Uri image) {
		InputStream input = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			input = getContentResolver().openInputStream(image);
			BitmapFactory.decodeStream(input, null, options);
			input.close();
			int sampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / sampleSize > 1024) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			input = getContentResolver().openInputStream(image);
			return BitmapFactory.decodeStream(input, null, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The text of the QR code or barcode in the bitmap, or null when the bitmap is null or holds none.
	 */
	private static String decodeQrCode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new MultiFormatReader().decode(binary, hints);
			return result.getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
