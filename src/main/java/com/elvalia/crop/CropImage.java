package com.elvalia.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrevik.playe.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops a picture file to the asked aspect ratio and size. The intent gives the source path
 * ("input"), the path to write ("outPut"), the aspect ratio ("aspectX", "aspectY") and the output
 * size in pixels ("outputX", "outputY"). The crop is the largest centred area of that ratio; it is
 * shown, and Save writes it, scaled to the output size, as a JPEG to "outPut" and ends with
 * RESULT_OK. The caller reads the written file, so the result carries no data. Cancel, or a source
 * that cannot be read, ends with RESULT_CANCELED.
 */
public class CropImage extends Activity implements View.OnClickListener {

	private Bitmap cropped;
	private String outputPath;
	private int outputX;
	private int outputY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_image);

		Intent intent = getIntent();
		String inputPath = intent.getStringExtra("input");
		outputPath = intent.getStringExtra("outPut");
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);
		outputX = intent.getIntExtra("outputX", 0);
		outputY = intent.getIntExtra("outputY", 0);

		Bitmap source = inputPath != null ? decodeSource(inputPath, Math.max(outputX, outputY)) : null;
		if (source == null || outputPath == null) {
			Toast.makeText(this, R.string.STR_CROP_LOAD_FAIL, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int[] area = centreCrop(source.getWidth(), source.getHeight(), aspectX, aspectY);
		cropped = Bitmap.createBitmap(source, area[0], area[1], area[2], area[3]);
		if (cropped != source) {
			source.recycle();
		}

		((ImageView) findViewById(R.id.crop_image)).setImageBitmap(cropped);
		findViewById(R.id.crop_save).setOnClickListener(this);
		findViewById(R.id.crop_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.crop_save) {
			if (save()) {
				setResult(RESULT_OK);
			} else {
				Toast.makeText(this, R.string.STR_CROP_SAVE_FAIL, Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
			}
			finish();
		} else if (v.getId() == R.id.crop_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cropped != null) {
			cropped.recycle();
			cropped = null;
		}
	}

	/**
	 * Left, top, width and height of the largest centred area with the ratio aspectX:aspectY in a
	 * width x height picture; the whole picture when either ratio part is not positive. For
	 * example 400 x 300 at 1:1 gives 50, 0, 300, 300.
	 */
	static int[] centreCrop(int width, int height, int aspectX, int aspectY) {
		int w = width;
		int h = height;
		if (aspectX > 0 && aspectY > 0) {
			if ((long) width * aspectY > (long) height * aspectX) {
				w = (int) ((long) height * aspectX / aspectY);
			} else {
				h = (int) ((long) width * aspectY / aspectX);
			}
			w = Math.max(w, 1);
			h = Math.max(h, 1);
		}
		return new int[] {(width - w) / 2, (height - h) / 2, w, h};
	}

	/**
	 * Decodes the file, halved as long as both halved sides stay at least the wanted size (1024
	 * when no size is asked), so a large photo does not fill the memory.
	 */
	private static Bitmap decodeSource(String path, int wanted) {
		InputStream input = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			input = new FileInputStream(path);
			BitmapFactory.decodeStream(input, null, options);
			input.close();
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int bound = wanted > 0 ? wanted : 1024;
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= bound && options.outHeight / (sampleSize * 2) >= bound) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			input = new FileInputStream(path);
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
	 * Writes the crop, scaled to outputX x outputY when both are given, to the output path.
	 */
	private boolean save() {
		Bitmap result = cropped;
		if (outputX > 0 && outputY > 0) {
			result = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}
		FileOutputStream os = null;
		try {
			File file = new File(outputPath);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			os = new FileOutputStream(file);
			return result.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (result != cropped) {
				result.recycle();
			}
		}
	}
}
