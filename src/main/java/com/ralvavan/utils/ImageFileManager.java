package com.ralvavan.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.InputStream;
import java.util.Stack;

public class ImageFileManager {

	private ImageQueue _imageQueue = new ImageQueue();
	/**
	 * A single loader thread serves every request. It starts with the first queued image and keeps
	 * running afterwards.
	 */
	private Thread _imageLoaderThread = new Thread(new ImageQueueManager());

	private static ImageFileManager _instance;

	private ImageFileManager() {
		_imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
	}

	public static ImageFileManager getInstance() {
		if (_instance == null) {
			_instance = new ImageFileManager();
		}
		return _instance;
	}

	public void displayImage(String pathBitmap, ImageView imageView) {
		displayImage(pathBitmap, imageView, -1);
	}

	public void displayImage(String pathBitmap, final ImageView imageView,
			int defaultDrawableId) {

		// The tag records the latest path asked for this view. The loader checks it so that a
		// reused view does not show an older image.
		imageView.setTag(pathBitmap);
		/** Queue Image loading **/
		queueImage(pathBitmap, imageView, defaultDrawableId);
		if (defaultDrawableId != -1) {
			imageView.setImageResource(defaultDrawableId);
		}

	}

	/**
	 * Method to add a image file to the Queue
	 * 
	 * @param url
	 * @param imageView
	 */
	private void queueImage(String url, ImageView imageView, int defaultDrawableId) {
		// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting.
		_imageQueue.Clean(imageView);
		ImageRef p = new ImageRef(url, imageView, defaultDrawableId);

		synchronized (_imageQueue.imageRefs) {
			_imageQueue.imageRefs.push(p);
			// Wakes the loader if it is waiting on an empty stack.
			_imageQueue.imageRefs.notifyAll();
		}

		// start thread if it's not started yet
		if (_imageLoaderThread.getState() == Thread.State.NEW)
			_imageLoaderThread.start();
	}

	/**
	 * Method to get a bitmap from the file at the given path
	 * 
	 * @param url
	 * @return
	 */
	private Bitmap getFileBitmap(String url) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = InputStreamFactory.getInstance()
					.createInputStream(url);
			// Any failure while opening or decoding yields null, which later shows the default
			// drawable if one was given.
			bitmap = BitmapUtils.getOptimizedBitmap(url, is, 2048);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	// Task for the queue
	private class ImageRef {

		public String url;
		public ImageView imageView;
		public int defDrawableId;

		public ImageRef(String u, ImageView i, int defaultDrawableId) {
			url = u;
			imageView = i;
			defDrawableId = defaultDrawableId;
		}
	}

	private class ImageQueue {

		private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

		// removes all instances of this ImageView
		public void Clean(ImageView view) {
			synchronized (imageRefs) {
				// The index only advances when nothing is removed, because remove shifts later
				// items down.
				for (int i = 0; i < imageRefs.size();) {
					if (imageRefs.get(i).imageView == view) {
						imageRefs.remove(i);
					} else
						++i;
				}
			}
		}
	}

	private class ImageQueueManager implements Runnable {
		@Override
		public void run() {
			try {
				while (true) {
					// thread waits until there are images in the
					// queue to be retrieved
					synchronized (_imageQueue.imageRefs) {
						if (_imageQueue.imageRefs.size() == 0) {
							_imageQueue.imageRefs.wait();
						}
					}

					// Image file have arrived in the queue, get the last
					// one and load it
					if (_imageQueue.imageRefs.size() != 0) {
						ImageRef imageToLoad = null;
						synchronized (_imageQueue.imageRefs) {
							if (_imageQueue.imageRefs.size() != 0)
								imageToLoad = _imageQueue.imageRefs.pop();
						}
						if (imageToLoad == null)
							continue;

						Bitmap bmp = getFileBitmap(imageToLoad.url);

						Object tag = imageToLoad.imageView.getTag();
						// Make sure we have the right view - thread safety
						// defender
						if (tag != null && ((String) tag).equals(imageToLoad.url)) {
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp,
									imageToLoad.imageView, imageToLoad.defDrawableId);

							// post runs the displayer on the view's UI thread.
							imageToLoad.imageView.post(bmpDisplayer);
						}
					}

					// An interrupt ends the loop here, or through the exception when it arrives
					// during wait.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	// Used to display bitmap in the UI thread
	private class BitmapDisplayer implements Runnable {

		Bitmap bitmap;
		ImageView imageView;
		int defDrawableId;

		public BitmapDisplayer(Bitmap b, ImageView i, int defaultDrawableId) {
			bitmap = b;
			imageView = i;
			defDrawableId = defaultDrawableId;
		}

		@Override
		public void run() {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (defDrawableId != -1) {
				imageView.setImageResource(defDrawableId);
			}
		}
	}
}
