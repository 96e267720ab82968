package com.ralvavan.playerscreen.screenview.sprites;

/**
 * Something drawn on the player screen at a position and size, with a zoom.
 */
public abstract class AFSpriteRenderable {

	protected float x;
	protected float y;
	protected float width;
	protected float height;
	protected float zoom;
}
