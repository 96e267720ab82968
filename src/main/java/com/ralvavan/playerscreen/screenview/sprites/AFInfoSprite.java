/*
 * Draws a short text message over a stretched background bitmap, centred on a given horizontal
 * point, and animates it to fade in, hold and fade out. Setting the message, background or
 * position recomputes the box and text origin in update. display starts the clock, and draw must
 * then be called on each frame. draw returns false once the 2250 ms cycle is over, so the caller
 * can stop drawing the sprite.
 */
package com.ralvavan.playerscreen.screenview.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.transition.BDTransitionEasing;

public class AFInfoSprite extends AFSpriteRenderable{
	
	private Context _context;
	
	private Paint _backgroundPaint;
	private Paint _messagePaint;
	
	public static final int PADDING = 8;
	
	/**
	 * These are the peak alphas reached at the end of the fade-in: 224 keeps the background
	 * slightly see-through, and 255 draws the text opaque.
	 */
	private int _alphaMaxBackground;
	private int _alphaMaxMessage;
	
	private String _message;
	private float _xMessage;
	private float _yMessage;
	private Rect _textBounds;
	
	private Bitmap _backgroundBitmap;
	private RectF _backgroundRectDest;
	
	private long _startTime;
	private boolean _isAnimationRunning;
	
	private int _transition;
	private long _durationEndFadeIn;
	private long _durationEndNoFade;
	private long _durationEndFadeOut;
	
	/**
	 * Holds the horizontal centre given to setPosition. It stays 0 until setPosition is called, so
	 * any earlier layout centres the box on x = 0.
	 */
	private int _xCenter;
	
	public AFInfoSprite(Context c, Bitmap background, String info) {
		_context = c;
		initialize();
		
		setBackground(background);
		setMessage(info);
	}
	
	private void initialize() {
		
		x = 0;
		y = 0;
		width = 0;
		height = 0;
		zoom = 1;
		
		_alphaMaxBackground = 224;
		_alphaMaxMessage = 255;
		_message = "";
		_xMessage = 0;
		_yMessage = 0;
		
		_backgroundBitmap = null;
		_backgroundRectDest = new RectF();
		_backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_backgroundPaint.setAlpha(_alphaMaxBackground);
		
		_messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_messagePaint.setColor(Color.WHITE);
		_messagePaint.setTextSize(Pixels.convertDipsToPixels(_context, 22));
		_messagePaint.setAlpha(_alphaMaxMessage);
		
		_isAnimationRunning = false;
		
		// easing code used by BDTransitionEasing for the fades
		_transition = BDTransitionEasing.CUBIC_IN;
		// These times are cumulative from display(): the sprite fades in up to 750 ms, holds until
		// 1500 ms and fades out until 2250 ms.
		_durationEndFadeIn = 750;
		_durationEndNoFade = 1500;
		_durationEndFadeOut = 2250;
		
		_textBounds = new Rect();
	}
	
	public void setMessage(String message) {
		_message = message;
		update();
	}
	
	public void setBackground(Bitmap background) {
		_backgroundBitmap = background;
		update();
	}

	public void setPosition(int xCenter, int top) {
		_xCenter = xCenter;
		y = top;
		
		update();
	}
	
	private void update() {
		// Geometry is computed only when the message is not empty and the bitmap exists and is not
		// recycled; otherwise the previous values stay. The constructor sets the background before
		// the message, so only its second call lays the box out.
		if (!StringUtils.isNullOrEmpty(_message) && _backgroundBitmap != null && !_backgroundBitmap.isRecycled()) {
			int padding = Pixels.convertDipsToPixels(_context, PADDING);
			_messagePaint.getTextBounds(_message, 0, _message.length(), _textBounds);
			width = _textBounds.width() + 2 * padding;
			// The box is the text bounds plus one padding on each side, and one and a half
			// paddings vertically (padding/2 is integer division). With 16 px of padding and
			// 100x20 text bounds, the box is 132x44.
			height = _textBounds.height() + padding + padding/2;
			
			x = _xCenter - width/2f;
			
			// Text bounds are measured from the baseline origin, so left and bottom are
			// subtracted. Because top is negative, height minus bottom equals minus top, which
			// puts the glyphs' top edge one padding below y and their left edge one padding right
			// of x.
			_xMessage = x - _textBounds.left + padding;
			_yMessage =  y + _textBounds.height() - _textBounds.bottom + padding;
			
			_backgroundRectDest.set(x, y, x + width, y + height);
		}	
	}
	
	public void recycleBitmap() {
		_backgroundBitmap.recycle();
	}
	
	public void display() {
		_isAnimationRunning = true;
		_startTime = System.currentTimeMillis();
	}
	
	
	public boolean draw(Canvas canvas) {
		if (_isAnimationRunning) {
			long deltaTimeAnimation = System.currentTimeMillis() - _startTime;

			float interpolationAlphaBackground = _alphaMaxBackground;
			float interpolationAlphaMessage = _alphaMaxMessage;
			
			if (deltaTimeAnimation <= _durationEndFadeIn) {
				// At 375 ms the fraction is 375 / 750 = 0.5. It is passed to the easing equation
				// with 0 and the peak alpha as its range.
				float percentTime = (float) deltaTimeAnimation / (float) _durationEndFadeIn;
				interpolationAlphaBackground = BDTransitionEasing.getEquationResultforCode(_transition, percentTime, 0, _alphaMaxBackground, 1);
				interpolationAlphaMessage = BDTransitionEasing.getEquationResultforCode(_transition, percentTime, 0, _alphaMaxMessage, 1);
			}
			else if (deltaTimeAnimation <= _durationEndNoFade ) {
				interpolationAlphaBackground = _alphaMaxBackground;
				interpolationAlphaMessage = _alphaMaxMessage;
			}
			else if (deltaTimeAnimation <= _durationEndFadeOut ) {
				// The fade-out reuses the same rising curve over the fraction of the 750 ms window
				// and subtracts the result from the peak. At 1875 ms the fraction is (1875 - 1500)
				// / 750 = 0.5.
				float percentTime = (float) (deltaTimeAnimation -_durationEndNoFade) / (float) (_durationEndFadeOut -_durationEndNoFade);
				interpolationAlphaBackground = BDTransitionEasing.getEquationResultforCode(_transition, percentTime, 0, _alphaMaxBackground, 1);
				interpolationAlphaMessage = BDTransitionEasing.getEquationResultforCode(_transition, percentTime, 0, _alphaMaxMessage, 1);
				interpolationAlphaBackground = _alphaMaxBackground - interpolationAlphaBackground;
				interpolationAlphaMessage = _alphaMaxMessage - interpolationAlphaMessage;
			}
			else {
				_isAnimationRunning = false;
			}
			
			// Past 2250 ms nothing is drawn, false is returned, and the paints keep their last
			// alphas.
			if (_isAnimationRunning) {
				_backgroundPaint.setAlpha((int)interpolationAlphaBackground);
				_messagePaint.setAlpha((int)interpolationAlphaMessage);
				
				canvas.drawBitmap(_backgroundBitmap, null, _backgroundRectDest, _backgroundPaint);
				canvas.drawText(_message, _xMessage, _yMessage, _messagePaint);
			}
		}
		
		return _isAnimationRunning;
	}
}
