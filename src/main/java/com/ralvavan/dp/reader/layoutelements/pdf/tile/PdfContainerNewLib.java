package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.errorException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.invalidLicenseException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.memoryException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.parameterException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.statusException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.toBeContinuedException;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Basically a wrapper for the foxit classes
 * 
 * 
 */
public class PdfContainerNewLib
{
	private static String TAG = "pdfContainer";
	
	/**
	 * One executor is shared by every caller, so tasks submitted to it run one at a time.
	 */
	protected static final IExecutor _executor = new SingleThreadExecutor();
	
	public static int  INITIAL_MEMORY = 50331648;

	private boolean cleanUpFlag = true;

	// handler of the file access
	private int fileAccessHandle = 0;
	// handler of the pdf document
	private int docHandle = 0;
	
	private int [] TextPageHandles = null;

	// the number of pages in the document
	protected int pageCount = 0;
	// the handlers to be used in the document
	protected int pageHandles[];
	protected int currentIndex = 0;

	private boolean pdfDocumentOpened = false;
	private int nFileRead = 0;
	private int nPDFDocHandler = 0;
	
	private String strFindWhat = "bos";
	private int nFindHandler = 0;
	private boolean bFindFirst = true;
	private int nCurFindIndex = -1;
	private int nFindRects  = -1;
	private RectF[] rcFind = null;
	
	protected boolean _isInitialiazed = false;
	int numPage = -1;

	private String pdfPath;
	
	boolean save = true;
	
	/**
	 * Return the shared executor.
	 * @return the shared {@link IExecutor}
	 */
	public static IExecutor getExecutor(){
		return _executor;
	}
	
	/**
	 * Return singleton instance of {@link PdfContainerNewLib}.
	 * @return Singleton instance of {@link PdfContainerNewLib}
	 */
	public static PdfContainerNewLib getInstance(){
		return PdfContainerHolder.sInstance;
	}
	
	/**
	 * The fixed memory pool is set up before the library is initialised, then the library is
	 * unlocked. Failures are only printed, so the instance is created either way.
	 */
	protected PdfContainerNewLib(){
		try {
			EMBJavaSupport.FSMemInitFixedMemory(INITIAL_MEMORY);
			EMBJavaSupport.FSInitLibrary(0);
			
			EMBJavaSupport.FSUnlock("YOUR_FOXIT_SN", "YOUR_FOXIT_LICENSE_KEY");
		} catch (invalidLicenseException e) {
			e.printStackTrace();
		} catch (parameterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the file located at the given path. Don't forget to use close method
	 * once you have finished with the document
	 * 
	 * @param filePath
	 *            the path to get the file
	 */
	public synchronized void open(String filePath)
	{
		// Reopening the same path does nothing. A different path first closes the current
		// document. If a document is open with no stored path, nothing is closed or reopened.
		if(pdfDocumentOpened && !StringUtils.isNullOrEmpty(pdfPath) && !pdfPath.equals(filePath)){
			close();
		}
		
			//Ouvre le fichier si ce n'a pas été déjà fait
		if(!pdfDocumentOpened){
			pdfPath = filePath;
			
			byte[] bufferDecrypted;
			try {
				bufferDecrypted = InputStreamFactory.getInstance().getPdfDecryptedData(pdfPath);

				int decryptSize = InputStreamFactory.getInstance().getResultSizeDecryptedOf(pdfPath);
				int cryptedSize = InputStreamFactory.getInstance().getSizeCryptedOf(pdfPath);
				int offsetCrypted = InputStreamFactory.getInstance().getPdfOffsetCrypted(pdfPath);

				// The decryption data is registered before the file read handle is allocated. A
				// null buffer becomes an empty array so the native call still gets an array.
				try {
					if (bufferDecrypted == null) {
						bufferDecrypted = new byte[]{};
					}
					EMBJavaSupport.FPDFInitPdfDecrypt(bufferDecrypted, offsetCrypted, cryptedSize, decryptSize);
				} catch (parameterException e) {
					e.printStackTrace();
				}
				fileAccessHandle = EMBJavaSupport.FSFileReadAlloc(pdfPath);
			} catch (memoryException e1) {
				e1.printStackTrace();
			}

			// Open pdf document
			try{
				docHandle = EMBJavaSupport.FPDFDocLoad(fileAccessHandle, "");
				pdfDocumentOpened = true;
				// CountPages allocates pageHandles to match the new page count. Every page access
				// indexes that array, so it must run before any page is loaded.
				CountPages();
			}catch (Exception e){
				//If the fpdf has not been initialized or an error is caused
				EMBJavaSupport.FSFileReadRelease(fileAccessHandle);
				// Handles are reset so isValid() reports false. pdfDocumentOpened stays false, so
				// the next open() tries again.
				docHandle = 0;
				fileAccessHandle = 0;
				postToLog(e.getMessage());
			}
		}
	}

	/**
	 * Initialise the requested page
	 * 
	 * @param pageIndex
	 */
	protected void InitPage(int pageIndex){

		try {
			pageHandles[pageIndex] = EMBJavaSupport.FPDFPageLoad(docHandle, pageIndex);
			
			// currentIndex only moves when the page load did not throw. The handle may still be 0,
			// in which case parsing is skipped below.
			currentIndex = pageIndex;
		} catch (parameterException e) {
			e.printStackTrace();
		}
		
		// Last work to do is asuring the pdf parsing has started for the current page
		// It will also prevent exceptions to raise
		if(pageHandles[pageIndex] != 0){
			try {
				EMBJavaSupport.FPDFPageStartParse(pageHandles[pageIndex], 0, 0);
			} catch (memoryException e) {
				postToLog(e.getMessage());
			} catch (parameterException e) {
				postToLog(e.getMessage());
			} catch (statusException e) {
				postToLog(e.getMessage());
			} catch (toBeContinuedException e) {
				postToLog(e.getMessage());
			}				
		}
	}
	
	@Override
	protected void finalize()
	{
		if (cleanUpFlag)
		{
			close();
		}
	}

	/**
	 * Render the bitmap of the page configuration given in arguments
	 * @param pageIndex
	 *            the page to render
	 * @param startX
	 *            the X starting point
	 * @param startY
	 *            the Y starting point
	 * @param xScale
	 *            the horizontal scale
	 * @param yScale
	 *            the vertical scale
	 * @param pageWidth
	 *            the page width
	 * @param pageHeight
	 *            the page height
	 * @param displayWidth
	 *            the given width of the area
	 * @param displayHeight
	 *            the height of the area
	 * @return the bitmap buffer
	 */
	private byte[] RenderPage(int pageIndex, int startX, int startY, float xScale, float yScale,
			int pageWidth, int pageHeight, int displayWidth, int displayHeight) {
		byte[] bmpbuf = null; 
		
		int dib = 0;
		try {
			// A bitmap of the display size is created and cleared to 0. The page is drawn at its
			// size times the scale. For example, a 600x800 page at 1.5 is drawn at 900x1200.
			// Returns null if any step throws.
			dib = EMBJavaSupport.FSBitmapCreate(displayWidth, displayHeight, 7, null, 0);

			EMBJavaSupport.FSBitmapFillColor(dib, 0);

			EMBJavaSupport.FPDFRenderPageStart(dib, pageHandles[pageIndex],
					startX, startY, (int)(pageWidth * xScale),
					(int)(pageHeight * yScale), 0, 130,
					null, 0);

			bmpbuf = EMBJavaSupport.FSBitmapGetBuffer(dib);
			
		} catch (memoryException e) {
			postToLog(e.getMessage());
		} catch (parameterException e) {
			postToLog(e.getMessage());
		} catch (errorException e) {
			e.printStackTrace();
		} catch (toBeContinuedException e) {
			e.printStackTrace();
		} catch (statusException e) {
			e.printStackTrace();
		}
		
		return bmpbuf;
	}
	
	private void RenderPage(Bitmap bm,int pageIndex, int startX, int startY, float xScale, float yScale,
			int pageWidth, int pageHeight, int displayWidth, int displayHeight, int background) throws memoryException, parameterException, errorException, toBeContinuedException, statusException{
		EMBJavaSupport.FPDFRenderPageStartWithBitmap(bm, pageHandles[pageIndex], startX, startY, (int) (pageWidth * xScale),
			(int) (pageHeight * yScale), 0, 130, null, 0, background);
	}

	private void postToLog(String msg) {
		Log.v(TAG, msg);
	}

	/**
	 * Close the document
	 */
	public synchronized void close()
	{
		if (pdfDocumentOpened){
			pageCount = 0;
			pdfPath = null;
			pdfDocumentOpened = false;
			
			//Close the handlers associated to the page
			for (int i = 0; i < pageHandles.length; i++) {
				if (pageHandles[i] > 0) {
					try {
						EMBJavaSupport.FPDFPageClose(pageHandles[i]);
					} catch (parameterException e) {

					}
				}
			}
			
			//Close the document
			if(fileAccessHandle != 0 && docHandle != 0){
				try {
					EMBJavaSupport.FPDFDocClose(docHandle);
					docHandle = 0;
				} catch (parameterException e) {
					e.printStackTrace();
				}
			}
			
			//Release the File
			if(fileAccessHandle != 0){
				EMBJavaSupport.FSFileReadRelease(fileAccessHandle);
				fileAccessHandle = 0;
			}
	
			// This is never set back to true, so after the first close the finalizer does not
			// close any later document.
			cleanUpFlag = false;
	
			CloseFindHandler();

			if (TextPageHandles != null) {
				for (int i  = 0; i < TextPageHandles.length ; i++ ) {
					if (TextPageHandles[i] > 0) {
						EMBJavaSupport.FPDFTextCloseTextPage(TextPageHandles[i]);
						TextPageHandles[i] = 0;
					}
				}
			}
		}
	}
	
	public boolean isValid() {
		return (fileAccessHandle != 0 && docHandle != 0);
	}


	public int CountPages()
	{
		// The count is cached once nonzero. If the lookup fails, pageCount stays 0 and pageHandles
		// becomes an empty array.
		if (pageCount != 0)
		{
			return pageCount;
		}
		if (docHandle != 0)
		{
			try
			{
				pageCount = EMBJavaSupport.FPDFDocGetPageCount(docHandle);
			}
			catch (parameterException e)
			{
				e.printStackTrace();
			}
			catch (memoryException e)
			{
				e.printStackTrace();
			}
			pageHandles = new int[pageCount];
			return pageCount;
		}
		return 0;
	}

	/**
	 * Return the size according to the geometrical shape returned from the document
	 * @param pageIndex
	 * @return
	 */
	public synchronized Constants.Size GetPageSize(int pageIndex) {
		// The page is loaded on first use. Later calls reuse the stored handle.
		if(pageHandles[pageIndex] == 0)
			InitPage(pageIndex);
		
		
		return new Constants.Size(EMBJavaSupport.FPDFPageGetSizeX(pageHandles[pageIndex]),
				        EMBJavaSupport.FPDFPageGetSizeY(pageHandles[pageIndex]));
		}

	public synchronized Bitmap getPageBitmap(Bitmap bm, int pageIndex, int startX,
			int startY, int displayWidth, int displayHeight, float xScaleFactor, float yScaleFactor) throws Exception {
		return getPageBitmap(bm, pageIndex, startX, startY, displayWidth, displayHeight, xScaleFactor, yScaleFactor, 0);
	}

	public synchronized Bitmap getPageBitmap(Bitmap bm, int pageIndex, int startX,
			int startY, int displayWidth, int displayHeight, float xScaleFactor, float yScaleFactor, int background) throws Exception {

		// With no bitmap given, a display-sized ARGB_8888 bitmap is created. Returns null when the
		// page reports no positive size.
		if(bm == null){
			bm = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
		}

    	if(pageHandles[pageIndex] == 0)
			InitPage(pageIndex);	


		try
		{
			Constants.Size sz = GetPageSize(pageIndex);
			if (sz.width > 0 && sz.height > 0){
				// The page size is truncated to int before scaling. For example, a width of 595.3
				// at xScale 2 renders 595 * 2 = 1190 pixels wide, placed at (startX, startY) in
				// the bitmap.
				RenderPage(bm,pageIndex, startX, startY, xScaleFactor, yScaleFactor, (int) (sz.width), (int) (sz.height), displayWidth, displayHeight, background);
			}
			else
			{
				bm = null;
			}			
			return bm;
		}
		catch (IllegalArgumentException e)
		{
			throw new Exception(e);
		}			
	}

	/**
	 * This function is used to render a page into the given bitmap
	 * <ul>
	 * <li>startX: the x coordinate at device, pixel unit.</li>
	 * <li>startY: the y coordinate at device, pixel unit.
	 * <li>displayWidth: the width at device, in pixel unit.</li>
	 * <li>displayHeight:The height at device, in pixel unit.</li>
	 * </ul>
	 * 
	 * @param pageIndex
	 *            the given page to render
	 * @param displayWidth
	 *            the screen width
	 * @param displayHeight
	 *            the screen height
	 * @return the rendered bitmap, or null if the page has no size
	 * @throws Exception
	 */
	public synchronized Bitmap getPageBitmap(Bitmap bm, int pageIndex, int startX,
			int startY, int displayWidth, int displayHeight) throws Exception {

    	if(pageHandles[pageIndex] == 0)
			InitPage(pageIndex);	


		try
		{
			Constants.Size sz = GetPageSize(pageIndex);
			if (sz.width > 0 && sz.height > 0){
				// The display size is passed as the page size at scale 1, so the whole page is
				// stretched to fill the display area whatever its aspect ratio. The background is
				// fixed at 255, and a null bitmap is not replaced here.
				RenderPage(bm,pageIndex, startX, startY, 1, 1, displayWidth, displayHeight, displayWidth, displayHeight, 255);
			}
			else
			{
				bm = null;
			}			
			return bm;
		}
		catch (IllegalArgumentException e)
		{
			throw new Exception(e);
		}			
	}
	
	public static synchronized void resetMemory(){
		// Teardown runs in reverse of setup: the library first, then its memory. Setup then runs
		// in the constructor's order.
		EMBJavaSupport.FSDestroyLibrary();
		EMBJavaSupport.FSMemDestroyMemory();
		
		try {
			EMBJavaSupport.FSMemInitFixedMemory(INITIAL_MEMORY);
			EMBJavaSupport.FSInitLibrary(0);

			EMBJavaSupport.FSUnlock("YOUR_FOXIT_SN", "YOUR_FOXIT_LICENSE_KEY");
		} catch (parameterException e) {
			e.printStackTrace();
		} catch (invalidLicenseException e) {
			e.printStackTrace();
		}

		
	}
	
	public static void releaseInstance() {
	}
	
	public Bitmap getPageBitmap(int pageIndexInPdf, int x, int y, int w, int h) throws Exception  {
		Bitmap bm = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
		return getPageBitmap(bm,pageIndexInPdf, x, y, w, h, 1,1);
	}

	public synchronized void initTextPage(int pageNum) {
		CountPages();
		if (pageHandles[pageNum] == 0)
			InitPage(pageNum);

		// This array is sized from the current page count and reallocated when that count
		// changes. Each text page is loaded once per index, and a failed load leaves 0.
		if (TextPageHandles == null || TextPageHandles.length != pageCount) {
			TextPageHandles = new int[pageCount];
		}

		try {
			if(TextPageHandles[pageNum] <= 0) {
				TextPageHandles[pageNum] = EMBJavaSupport.FPDFTextLoadPage(pageHandles[pageNum]);
			}
		} catch (Exception e) {
		}

	}
	
	public int getRectCount(int pageNum, int beginning, int end) {
		// Returns -1 on any failure. The text page must already be loaded, since this does not
		// call initTextPage.
		int rectCount = -1;
		try {
			rectCount = EMBJavaSupport.FPDFTextCountRects(TextPageHandles[pageNum], beginning, end);
		}catch(Exception e){
		}
		
		return rectCount;
	}
	
	public String getText(int pageNum) {
		String text ="";
		initTextPage(pageNum);
		// The count is fetched twice, and each fetch runs initTextPage again. A failed count of -1
		// yields an empty string.
		if (getCharCount(pageNum) > 0) {
			text = EMBJavaSupport.FPDFTextGetText(TextPageHandles[pageNum], 0, getCharCount(pageNum));
		}
		return text;
	}	
	
	public synchronized String getText(int pageNum, int beginning, int end) {
		String text ="";
		try {
			initTextPage(pageNum);
			text = EMBJavaSupport.FPDFTextGetText(TextPageHandles[pageNum], beginning, end);
		}catch(Exception e){
		}
		
		return text;
	}	

	public int getCharCount(int pageNum) {
		int count = -1;
		try {
			initTextPage(pageNum);
			count = EMBJavaSupport.FPDFTextCountChars(TextPageHandles[pageNum]);
		}catch(Exception e){
		}
		return count;
	}

	public synchronized RectF getRect(int pageNum, int charIndex){
		RectF rect = null;
		try {
			initTextPage(pageNum);
			EMBJavaSupport.RectangleF tempRect = EMBJavaSupport.FPDFTextGetRect(TextPageHandles[pageNum], charIndex);
			// RectF takes (left, top, right, bottom), so the library's bottom lands in rect.top
			// and its top in rect.bottom. For example, library bottom 100 and top 120 give
			// rect.top 100 and rect.bottom 120.
			rect = new RectF(tempRect.left, tempRect.bottom, tempRect.right, tempRect.top);
		} catch (Exception e) {
		}
		return rect;
	}

	public synchronized RectF getRect(int pageNum, int charIndex, int startX, int startY, int width, int height){
		RectF rect = null;
		try {
			initTextPage(pageNum);
			EMBJavaSupport.RectangleF tempRect = EMBJavaSupport.FPDFTextGetRect(TextPageHandles[pageNum], charIndex);
			// The converted coordinates are read back from tempRect, so this call must update that
			// object in place.
			EMBJavaSupport.FPDFPagePageToDeviceRectF(pageHandles[pageNum], startX, startY, width, height, 0, tempRect);
			rect = new RectF(tempRect.left, tempRect.bottom, tempRect.right, tempRect.top);
		} catch (Exception e) {
		}
		return rect;
	}
	
	public synchronized int CloseFindHandler() {
		int nRet = -1;
		bFindFirst = true;
		if(nFindHandler != 0) {
			nRet = EMBJavaSupport.FPDFTextFindClose(nFindHandler);
			nFindHandler = 0;
			// Returns 0 only when a find handle existed and closed with 0, otherwise -1.
			// bFindFirst is reset in every case.
			if (nRet == 0) {
				return 0;
			}
		}
		return -1;
	}

	String _searchingText;
	public List<RectF> searchAll(int pageNum, String findwhat) {
		List<RectF> result = new ArrayList<>();
		initTextPage(pageNum);
		_searchingText = TextUtils.isEmpty(findwhat) ? "" : findwhat;
		int nTempTextHandler = TextPageHandles[pageNum];
		if (nTempTextHandler != 0) {
			nFindHandler = EMBJavaSupport.FPDFTextFindStart(nTempTextHandler,
					findwhat, 4L, 0);
			if ( nFindHandler != 0 ) {
				int ret = 1;
				// FPDFTextFindNext returning 1 means another match is ready. Any other value ends
				// the loop, and the handle is always closed afterwards.
				while (ret == 1) // continue and find the next directly
				{
					nCurFindIndex = EMBJavaSupport
							.FPDFTextGetSchResultIndex(nFindHandler);


					if ( nCurFindIndex >= 0) {

						// Rects are counted over the search text's length from the match offset. A
						// null search string counts as length 0.
						int nCount = _searchingText.length();//CharCnt

						nFindRects = EMBJavaSupport.FPDFTextCountRects(nTempTextHandler, 
								nCurFindIndex, 
								nCount);

						if ( nFindRects > 0) {
							Log.e("Debug", "Offset Foxit " + nCurFindIndex);
							rcFind = new RectF[nFindRects];

							for (int i=0; i<nFindRects; i++){
								EMBJavaSupport.RectangleF rcFindTemp = new EMBJavaSupport().new RectangleF();
								rcFindTemp =EMBJavaSupport.FPDFTextGetRect(
										nTempTextHandler, i);
								rcFind[i] = new RectF();
								rcFind[i].left = rcFindTemp.left;
								rcFind[i].top = rcFindTemp.top;
								rcFind[i].right = rcFindTemp.right;
								rcFind[i].bottom = rcFindTemp.bottom;
								Log.e("Debug", "Foxit " + rcFindTemp.left + ", " + rcFindTemp.bottom + ", " + rcFindTemp.right+ ", " + rcFindTemp.top);
							}
							result.addAll(Arrays.asList(rcFind));
						}
					}
					ret = EMBJavaSupport.FPDFTextFindNext(nFindHandler);
				}
			}
		}

		CloseFindHandler();
		return result;
	}

	public int SearchStart(int pageNum, String findwhat) {
		int nRet = 0;
		initTextPage(pageNum);
		_searchingText = TextUtils.isEmpty(findwhat) ? "" : findwhat;
		int nTempTextHandler = TextPageHandles[pageNum];
		if (nTempTextHandler != 0) {
			nFindHandler = EMBJavaSupport.FPDFTextFindStart(nTempTextHandler, findwhat,
					4L, 0 );
			if ( nFindHandler != 0 ) {
				bFindFirst = false;
				// FindNext advances before reading the result index. It returns the rect count of
				// the match, or 0 when there is no text page, no find handle or no match.
				nRet = FindNext(pageNum);
			}
		}
		return nRet;
	}


	public int FindNext(int pageNum) {
		int nRet = 0;
		initTextPage(pageNum);
		int nTempTextHandler = TextPageHandles[pageNum];

		if ((nTempTextHandler != 0) && (nFindHandler != 0)) {
			EMBJavaSupport.FPDFTextFindNext(nFindHandler);
			EMBJavaSupport.FPDFTextGetText(nTempTextHandler, 0,
					100);
			nCurFindIndex = EMBJavaSupport.FPDFTextGetSchResultIndex(nFindHandler);

			if ( nCurFindIndex >= 0) {

				int nCount = _searchingText.length();
				nFindRects = EMBJavaSupport
						.FPDFTextCountRects(nTempTextHandler, nCurFindIndex,
								nCount);


				Log.e("Debug", "Offset Foxit " + nCurFindIndex);
				rcFind = new RectF[nFindRects];

				for (int i=0; i<nFindRects; i++){
					EMBJavaSupport.RectangleF rcFindTemp = new EMBJavaSupport().new RectangleF();
					rcFindTemp =EMBJavaSupport.FPDFTextGetRect(
							nTempTextHandler, i);
					rcFind[i] = new RectF();
					rcFind[i].left = rcFindTemp.left;
					rcFind[i].top = rcFindTemp.top;
					rcFind[i].right = rcFindTemp.right;
					rcFind[i].bottom = rcFindTemp.bottom;
					Log.e("Debug", "Foxit " + rcFindTemp.left + ", " + rcFindTemp.bottom + ", " + rcFindTemp.right+ ", " + rcFindTemp.top);
				}
				nRet = nFindRects;
				return nRet;
			}		
		}

		return nRet;
	}


	/**
	 * These are the rects of the most recent match from FindNext or searchAll. The array is
	 * replaced, not reused, on each match.
	 */
	public RectF[] getRects(){return rcFind;}
	
	/** Singleton pattern implementation using thread safe mechanic. */
	private static class PdfContainerHolder {
		/**
		 * The holder class is initialised on the first getInstance() call, and class
		 * initialisation creates exactly one instance even across threads.
		 */
		private static PdfContainerNewLib sInstance = new PdfContainerNewLib();
	}
}
