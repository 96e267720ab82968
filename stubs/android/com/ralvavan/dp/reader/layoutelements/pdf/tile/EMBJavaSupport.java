package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.errorException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.invalidLicenseException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.memoryException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.parameterException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.statusException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.toBeContinuedException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native PDF SDK (a renderer that can't be had): the calls PdfContainerNewLib makes, handed
 * on to PDFBox. Handles are ints into one table. FSUnlock always refuses the licence; the library works on as
 * the code goes on after a refusal. Rects of text are in PDF points, y up.
 */
public class EMBJavaSupport {

    public class RectangleF {
        public float left, top, right, bottom;
    }

    private static class PageRef {
        PDDocument doc;
        int index;
    }

    private static class TextPage {
        PageRef page;
        StringBuilder text = new StringBuilder();
        List<float[]> chars = new ArrayList<float[]>();
        List<float[]> rects = new ArrayList<float[]>();
    }

    private static class Find {
        TextPage textPage;
        String what;
        int start;
        int current = -1;
    }

    private static final Map<Integer, Object> _handles = new HashMap<Integer, Object>();
    private static int _nextHandle = 1;
    private static byte[] _decrypted;
    private static int _offsetCrypted;
    private static int _cryptedSize;

    private static synchronized int put(Object o) {
        _handles.put(_nextHandle, o);
        return _nextHandle++;
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> T get(int handle) throws parameterException {
        Object o = _handles.get(handle);
        if (o == null) {
            throw new parameterException();
        }
        return (T) o;
    }

    public static void FSMemInitFixedMemory(int size) throws parameterException {
    }

    public static void FSInitLibrary(int hInstance) throws parameterException {
    }

    public static void FSUnlock(String sn, String code) throws invalidLicenseException, parameterException {
        throw new invalidLicenseException();
    }

    public static void FSDestroyLibrary() {
    }

    public static void FSMemDestroyMemory() {
    }

    public static synchronized void FPDFInitPdfDecrypt(byte[] decrypted, int offsetCrypted, int cryptedSize, int decryptedSize) throws parameterException {
        _decrypted = decrypted;
        _offsetCrypted = offsetCrypted;
        _cryptedSize = cryptedSize;
    }

    /**
     * Reads the file; the crypted part given to FPDFInitPdfDecrypt is replaced by its decrypted bytes.
     */
    public static synchronized int FSFileReadAlloc(String path) throws memoryException {
        try {
            byte[] file = Files.readAllBytes(new File(path).toPath());
            if (_decrypted != null && _decrypted.length > 0) {
                ByteBuffer b = ByteBuffer.allocate(file.length - _cryptedSize + _decrypted.length);
                b.put(file, 0, _offsetCrypted).put(_decrypted).put(file, _offsetCrypted + _cryptedSize, file.length - _offsetCrypted - _cryptedSize);
                file = b.array();
            }
            return put(file);
        } catch (IOException e) {
            throw new memoryException();
        }
    }

    public static synchronized void FSFileReadRelease(int file) {
        _handles.remove(file);
    }

    public static int FPDFDocLoad(int file, String password) throws Exception {
        byte[] bytes = get(file);
        return put(PDDocument.load(bytes, password));
    }

    public static int FPDFDocGetPageCount(int doc) throws parameterException, memoryException {
        return EMBJavaSupport.<PDDocument>get(doc).getNumberOfPages();
    }

    public static synchronized void FPDFDocClose(int doc) throws parameterException {
        try {
            EMBJavaSupport.<PDDocument>get(doc).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _handles.remove(doc);
    }

    public static int FPDFPageLoad(int doc, int index) throws parameterException {
        PageRef page = new PageRef();
        page.doc = get(doc);
        if (index < 0 || index >= page.doc.getNumberOfPages()) {
            throw new parameterException();
        }
        page.index = index;
        return put(page);
    }

    public static int FPDFPageStartParse(int page, int textOnly, int pause) throws memoryException, parameterException, statusException, toBeContinuedException {
        get(page);
        return 0;
    }

    private static PDRectangle box(int page) {
        try {
            PageRef p = get(page);
            return p.doc.getPage(p.index).getCropBox();
        } catch (parameterException e) {
            return new PDRectangle(0, 0);
        }
    }

    public static float FPDFPageGetSizeX(int page) {
        return box(page).getWidth();
    }

    public static float FPDFPageGetSizeY(int page) {
        return box(page).getHeight();
    }

    public static synchronized void FPDFPageClose(int page) throws parameterException {
        get(page);
        _handles.remove(page);
    }

    public static int FSBitmapCreate(int width, int height, int format, byte[] buffer, int stride) throws memoryException, parameterException {
        // The format, buffer and stride arguments are ignored here: the bitmap is always ARGB_8888
        // and keeps its own pixels, whereas the SDK creates it in the given format over the
        // caller's buffer. Read the pixels back with FSBitmapGetBuffer.
        return put(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public static void FSBitmapFillColor(int dib, int color) throws parameterException {
        EMBJavaSupport.<Bitmap>get(dib).eraseColor(color);
    }

    public static int FPDFRenderPageStart(int dib, int page, int startX, int startY, int sizeX, int sizeY, int rotate, int flags, Object pause, int reserved)
            throws memoryException, parameterException, errorException, toBeContinuedException, statusException {
        return FPDFRenderPageStartWithBitmap(EMBJavaSupport.<Bitmap>get(dib), page, startX, startY, sizeX, sizeY, rotate, flags, pause, reserved, 255);
    }

    public static byte[] FSBitmapGetBuffer(int dib) throws parameterException {
        Bitmap bm = get(dib);
        ByteBuffer buffer = ByteBuffer.allocate(bm.getByteCount());
        bm.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Draws the page, sized sizeX x sizeY and placed at (startX, startY), into the bitmap, over white.
     */
    public static int FPDFRenderPageStartWithBitmap(Bitmap bm, int page, int startX, int startY, int sizeX, int sizeY, int rotate, int flags, Object pause,
            int reserved, int background) throws memoryException, parameterException, errorException, toBeContinuedException, statusException {
        // The rotate, flags, pause and background arguments are ignored here: the page is always
        // drawn unrotated, over white, in one call. The SDK turns the page as rotate asks and can
        // stop early at the pause.
        PageRef p = get(page);
        PDRectangle box = box(page);
        int w = bm.getWidth();
        int h = bm.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, w, h);
        g.translate(startX, startY);
        try {
            synchronized (p.doc) {
                new PDFRenderer(p.doc).renderPageToGraphics(p.index, g, sizeX / box.getWidth(), sizeY / box.getHeight());
            }
        } catch (IOException e) {
            throw new errorException();
        } finally {
            g.dispose();
        }
        bm.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        return 0;
    }

    /**
     * Reads the page's characters in reading order, each with its rect; separators get an empty rect.
     */
    public static int FPDFTextLoadPage(int page) throws Exception {
        final TextPage textPage = new TextPage();
        textPage.page = get(page);
        final float height = box(page).getHeight();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                for (TextPosition tp : positions) {
                    float bottom = height - tp.getYDirAdj();
                    for (int i = 0; i < tp.getUnicode().length(); i++) {
                        textPage.text.append(tp.getUnicode().charAt(i));
                        textPage.chars.add(new float[] { tp.getXDirAdj(), bottom + tp.getHeightDir(), tp.getXDirAdj() + tp.getWidthDirAdj(), bottom });
                    }
                }
            }

            @Override
            protected void writeWordSeparator() {
                separator(" ");
            }

            @Override
            protected void writeLineSeparator() {
                separator("\n");
            }

            private void separator(String s) {
                textPage.text.append(s);
                textPage.chars.add(null);
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(textPage.page.index + 1);
        stripper.setEndPage(textPage.page.index + 1);
        synchronized (textPage.page.doc) {
            stripper.writeText(textPage.page.doc, Writer.nullWriter());
        }
        return put(textPage);
    }

    public static synchronized void FPDFTextCloseTextPage(int textPage) {
        _handles.remove(textPage);
    }

    public static int FPDFTextCountChars(int textPage) throws parameterException {
        return EMBJavaSupport.<TextPage>get(textPage).text.length();
    }

    public static String FPDFTextGetText(int textPage, int start, int count) {
        try {
            StringBuilder text = EMBJavaSupport.<TextPage>get(textPage).text;
            return text.substring(Math.max(0, start), Math.min(text.length(), start + count));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Joins the chars of [start, start + count) that sit on one line into rects, kept for FPDFTextGetRect.
     */
    public static synchronized int FPDFTextCountRects(int textPage, int start, int count) {
        TextPage tp;
        try {
            tp = get(textPage);
        } catch (parameterException e) {
            return -1;
        }
        tp.rects.clear();
        float[] rect = null;
        for (int i = Math.max(0, start); i < Math.min(tp.chars.size(), start + count); i++) {
            float[] c = tp.chars.get(i);
            if (c == null) {
                continue;
            }
            if (rect != null && Math.abs(rect[3] - c[3]) < 1) {
                rect[0] = Math.min(rect[0], c[0]);
                rect[1] = Math.max(rect[1], c[1]);
                rect[2] = Math.max(rect[2], c[2]);
            } else {
                rect = c.clone();
                tp.rects.add(rect);
            }
        }
        return tp.rects.size();
    }

    public static RectangleF FPDFTextGetRect(int textPage, int rectIndex) {
        RectangleF result = new EMBJavaSupport().new RectangleF();
        try {
            float[] r = EMBJavaSupport.<TextPage>get(textPage).rects.get(rectIndex);
            result.left = r[0];
            result.top = r[1];
            result.right = r[2];
            result.bottom = r[3];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps a rect of the page (points, y up) onto a device area at (startX, startY) of w x h pixels.
     */
    public static void FPDFPagePageToDeviceRectF(int page, int startX, int startY, int w, int h, int rotate, RectangleF rect) throws parameterException {
        get(page);
        // The rotate argument is ignored here, so this mapping is right only for an unrotated
        // page, whereas the SDK maps onto the turned page.
        PDRectangle box = box(page);
        float sx = w / box.getWidth();
        float sy = h / box.getHeight();
        rect.left = startX + rect.left * sx;
        rect.right = startX + rect.right * sx;
        rect.top = startY + (box.getHeight() - rect.top) * sy;
        rect.bottom = startY + (box.getHeight() - rect.bottom) * sy;
    }

    /**
     * Starts a search of the text, ignoring case.
     */
    public static int FPDFTextFindStart(int textPage, String what, long flags, int start) {
        try {
            Find find = new Find();
            find.textPage = get(textPage);
            // The flags argument is ignored here, so the search always ignores case, whereas the
            // SDK can be asked through flags to match case.
            find.what = what == null ? "" : what.toLowerCase();
            find.start = start;
            return put(find);
        } catch (parameterException e) {
            return 0;
        }
    }

    /**
     * @return 1 when another match was found, 0 when there is none
     */
    public static int FPDFTextFindNext(int find) {
        try {
            Find f = get(find);
            int from = f.current < 0 ? f.start : f.current + 1;
            f.current = f.what.length() == 0 ? -1 : f.textPage.text.toString().toLowerCase().indexOf(f.what, from);
            return f.current >= 0 ? 1 : 0;
        } catch (parameterException e) {
            return 0;
        }
    }

    /**
     * @return the char index of the current match, -1 before the first FPDFTextFindNext or after the last match
     */
    public static int FPDFTextGetSchResultIndex(int find) {
        try {
            return EMBJavaSupport.<Find>get(find).current;
        } catch (parameterException e) {
            return -1;
        }
    }

    public static synchronized int FPDFTextFindClose(int find) {
        return _handles.remove(find) != null ? 0 : -1;
    }
}
