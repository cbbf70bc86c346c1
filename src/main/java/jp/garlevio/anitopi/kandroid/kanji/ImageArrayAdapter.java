package jp.garlevio.anitopi.kandroid.kanji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Image paths for the gallery's grid; each cell is an ImageView that an ImageLoadTask fills with
 * the path's 75px thumbnail.
 */
public class ImageArrayAdapter extends ArrayAdapter<String> {
	public ImageArrayAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is. Each call starts a new ImageLoadTask for this
		// position's path, whether or not the cell is new.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(getContext());
		}
		new ImageLoadTask(imageView).execute(getItem(position));
		return imageView;
	}
}
