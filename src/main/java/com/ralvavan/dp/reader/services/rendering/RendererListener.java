package com.ralvavan.dp.reader.services.rendering;

import android.graphics.Bitmap;

/**
 * Told of the end of a rendering by PdfRendererClient.
 */
public interface RendererListener {

    void onRendered(Bitmap bmp);

    void onRendered(String outputPath);

    void onException(Exception ex);
}
