/*
 * Decodes one image file into a small bitmap off the UI thread and shows it in the ImageView
 * passed to the constructor. doInBackground first looks in ImageCache by path; on a miss it
 * decodes with the same 75-pixel sample-size rule as the gallery scan and caches any success.
 * onPostExecute then puts the result on the view.
 */
package jp.garlevio.anitopi.kandroid.kanji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import jp.garlevio.anitopi.kandroid.util.ImageCache;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;
 
    public ImageLoadTask(ImageView imageView) {
       this.imageView = imageView;
    }
 
	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first parameter is used, both as the file path and as the cache key.
		Bitmap image = ImageCache.getImage(params[0]);
		if (image == null) {
			//強制的に75pxにリサイズ
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(params[0], options);
			final int REQUIRED_WIDTH = 75;
			final int REQUIRED_HEIGHT = 75;
			// The +1 keeps the sample size at least 1; a 300x150 image gives max(5, 3) = 5.
			final int scaleW = options.outWidth / REQUIRED_WIDTH + 1;
			final int scaleH = options.outHeight / REQUIRED_HEIGHT + 1;
			final int scale = Math.max(scaleW, scaleH);
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			image = BitmapFactory.decodeFile(params[0], options);
			if (image != null){
				ImageCache.setImage(params[0], image);
			}
		}
		return image;
	}
 
	@Override
	protected void onPostExecute(Bitmap result) {
		// Runs on the UI thread; result is null when decoding failed, which leaves the view
		// without a bitmap.
		imageView.setImageBitmap(result);
	}
}
