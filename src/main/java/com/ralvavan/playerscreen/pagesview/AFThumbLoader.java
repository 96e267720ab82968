package com.ralvavan.playerscreen.pagesview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.ralvavan.playerscreen.AFPlayerRessources;
import com.ralvavan.utils.SafeHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads page thumbnails (a file path or a URL) in the background into the image view that still asks for
 * them (its tag is the url).
 */
public class AFThumbLoader {

	private static AFThumbLoader sInstance;

	private final Context _context;
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();

	private AFThumbLoader(Context context) {
		_context = context.getApplicationContext();
	}

	public static synchronized AFThumbLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AFThumbLoader(context);
		}
		return sInstance;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					if (url.contains("://")) {
						InputStream is = new URL(url).openStream();
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					} else {
						bitmap = BitmapFactory.decodeFile(url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				SafeHandler.getInstance().post(new Runnable() {
					@Override
					public void run() {
						if (result != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * Puts the placeholder back in imageView, dropping the thumbnail it showed.
	 */
	public void releaseMemoryImage(ImageView imageView) {
		imageView.setImageBitmap(AFPlayerRessources.getInstance(_context).no_thumb);
	}
}
