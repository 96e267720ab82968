package com.ralvavan.dp.reader.services.rendering;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.Constants;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Renders PDF pages into JPEG files, in the caller's thread.
 */
public class PdfRendererClient {

    private static PdfRendererClient sInstance;

    public static synchronized PdfRendererClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PdfRendererClient();
        }
        return sInstance;
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    /**
     * Renders the whole page at width x height into a JPEG at outputPath; a page that can't be
     * rendered is reported rendered with no file there.
     */
    public void getPageBitmap(String pdfPath, String outputPath, int pageIndex, int width, int height, RendererListener listener) {
        try {
            PdfContainerNewLib pdf = PdfContainerNewLib.getInstance();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            synchronized (pdf) {
                pdf.open(pdfPath);
                Constants.Size size = pdf.GetPageSize(pageIndex);
                pdf.getPageBitmap(bitmap, pageIndex, 0, 0, width, height, (float) (width / size.width), (float) (height / size.height), 255);
            }
            new File(outputPath).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(outputPath);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
                bitmap.recycle();
            }
            listener.onRendered(outputPath);
        } catch (Exception e) {
            listener.onRendered(outputPath);
        }
    }
}
