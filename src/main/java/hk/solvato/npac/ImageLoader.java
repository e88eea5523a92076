package hk.solvato.npac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows images saved in the app's image folder or fetched from the web.
 */
public class ImageLoader {
	private Context mContext;

	public ImageLoader(Context context) {
		mContext = context;
	}

	/**
	 * Returns null when the file is missing or not an image.
	 */
	public Bitmap GetImageFromSD(Context context, String fileName) {
		return BitmapFactory.decodeFile(new File(Globalvar.AppImages.APP_IMAGE_FULLPATH, fileName).getPath());
	}

	public void DisplayImage(String url, ImageView imageView) {
		Glide.with(mContext).load(url).into(imageView);
	}
}
