/*
 * Renders a document page as a grid of square tiles, keeping only the tiles that cover the screen.
 * render works out which tile columns and rows are visible, returns the bitmaps of tiles outside
 * that range to a static pool, and queues a TileRenderingTask on a single-thread executor for each
 * visible tile that is neither loaded nor queued. The _tileLoaded listener then moves finished
 * tiles from the in-flight list to the rendered list. cancelRendering and freeMemory return the
 * bitmaps to the pool so later tiles can reuse them.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.ralvavan.events.EventListener;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressLint("NewApi")
public class ScreenRendering implements IRenderingImpl{

	/**
	 * Shared by every instance, so any bitmap released here can be reused by any renderer.
	 */
	static ConcurrentLinkedQueue<Bitmap> _bitmapPool = new ConcurrentLinkedQueue<>();
	
	Point _pivot = new Point();
	
	List<Task<TilesGrid, Object>> _orderingTasks = new ArrayList<Task<TilesGrid, Object>>();

	List<Tile> _renderingTiles = new ArrayList<Tile>();
	
	List<Tile> _renderedTiles = new ArrayList<Tile>();
	
	private final int _tileSize;
	Handler _handler = SafeHandler.getInstance().createHandler();

	private final Context _context;
	private final Rect _visibleRect = new Rect();

	SingleThreadExecutor _executor = new SingleThreadExecutor();
	
	/**
	 * Runs when a tile's load state changes: it drops the tile from the in-flight list and
	 * refreshes the document. Only loaded tiles join _renderedTiles, which is the list freeMemory
	 * recycles.
	 */
	EventListener<Void> _tileLoaded = new EventListener<Void>() {
		@Override
		public void onNotify(Object source, Void message) {
			Tile tile = (Tile)source;
			_renderingTiles.remove(source);
			tile._grid._document.performRefreshed();
			if (tile.isLoaded()) {
				_renderedTiles.add(tile);
			}
		}
	};
	
	public ScreenRendering(Context context, int tileSize) {
		// The tile size arrives in dips; new tile bitmaps are allocated square at this pixel size.
		_tileSize = Pixels.convertDipsToPixels(context, tileSize);
		_context = context;
	}

	@Override
	@SuppressLint("NewApi")
	public void cancelRendering() {
		for (Task<TilesGrid, Object> t : _orderingTasks) {
			t.cancel();
		}
		for (Tile t : _renderingTiles) {
			if (t._bmp != null) {
	            _bitmapPool.add(t._bmp);
			}
			t.reset();
		}
		_renderingTiles.clear();
		_orderingTasks.clear();
		_executor.clear();
	}

	/**
	 * Negating the document's screen position gives the visible area in document pixels. For
	 * example, location (-200, -300) on a 1080x1920 display gives left 200, top 300, right 1280,
	 * bottom 2220.
	 */
	private void computeVisibleRect(Point documentScreenLocation){
		_visibleRect.left = - documentScreenLocation.x;
		_visibleRect.top = - documentScreenLocation.y;
		Point p = DeviceUtils.getDisplaySize(_context);
		_visibleRect.right = _visibleRect.left + p.x ;
		_visibleRect.bottom = _visibleRect.top + p.y;
	}

	@Override
	public void render(DocumentPage document, float currentZoom, float zoomLevel) {
		if(document == null){
			return;
		}
		DeviceUtils.getDisplaySize(_context);
		Point locationOnScreen = document.getLocationOnScreen();
		float scaledTile = document.getScaledTile(currentZoom, zoomLevel);
		
		computeVisibleRect(locationOnScreen);

		// The end indices are exclusive, and the +1 covers a partly visible tile. With scaledTile
		// 256, left 200 gives startH 0 and right 1280 gives endH 6, so columns 0 to 5 are kept.
		int startH = (int) (_visibleRect.left / scaledTile) ;
		int startV = (int) (_visibleRect.top / scaledTile) ;
		int endH = (int) (_visibleRect.right / scaledTile + 1);
		int endV = (int) (_visibleRect.bottom / scaledTile + 1);
		
		final TilesGrid grid = document.getGrid(zoomLevel);
		
		// Release the tiles outside the visible area
		for (int j = 0; j < grid._tilesGrid.length; j++) {
			for (int i = 0; i < grid._tilesGrid[j].length; i++) {
				Tile tile = grid._tilesGrid[j][i];
				if(i < startH || i >= endH || j < startV || j >= endV ){
					if(tile._bmp != null){
			            _bitmapPool.add(tile._bmp);
					}
					tile.reset();
					_renderedTiles.remove(tile);
				}
			}
		}
		// Start rendering the visible tiles not yet loaded
		for (int j = 0; j < grid._tilesGrid.length; j++) {
			for (int i = 0; i < grid._tilesGrid[j].length; i++) {
				Tile tile = grid._tilesGrid[j][i];
				// The _genBmp check stops a tile that is already queued from being started twice.
				if(i >= startH && i < endH && j >= startV && j < endV && !tile.isLoaded() && tile._genBmp == null){
					// Removing the listener before adding it keeps one registration per tile
					// across repeated renders.
					tile.removeLoadStateChanged(_tileLoaded);
					tile.onLoadStateChanged(_tileLoaded);
					_renderingTiles.add(tile);
					tile._bmp = _bitmapPool.poll();					
					
					if(tile._bmp == null){
						tile._bmp = Bitmap.createBitmap(_tileSize, _tileSize, Bitmap.Config.ARGB_8888);
					}
					
					tile._genBmp = new TileRenderingTask(tile);
					if(tile._bmp != null){
						tile._genBmp.executeOnExecutor(_executor);
					}
				}
			}
		}
	}
	@Override
	public void freeMemory() {
		// Cancelling first recycles the in-flight tiles' bitmaps; the loop below then recycles the
		// finished ones.
		cancelRendering();
		for (Tile tile : _renderedTiles) {
			if (tile._bmp != null) {
	            _bitmapPool.add(tile._bmp);
			}
			tile.reset();
		}
		_renderedTiles.clear();
	}
	@Override
	public int getTileSize() {
		return _tileSize;
	}
}
