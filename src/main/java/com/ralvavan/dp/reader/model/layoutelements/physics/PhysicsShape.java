/*
 * Holds one shape of a physics body: its type and material values are fixed at construction, while
 * the circle size, square size and offset are set later. The parser upper-cases the type
 * attribute, so "circle" and "square" map to the two enum values and any other text makes valueOf
 * throw. When attributes are absent, the parser uses density 1, friction 0.3 and elasticity 0.5.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.PointF;

import com.ralvavan.dp.reader.model.Constants;

/**
 * A shape of a body. A simple shape takes the size of the body's element; a compound one takes
 * the frame of the element named by its frame id, offset from the body's centre.
 */
public class PhysicsShape {

    public enum ShapeType {
        CIRCLE, SQUARE
    }

    private ShapeType _type;
    private boolean _isCompound;
    /**
     * The frame id is null when the shape element has no frame attribute.
     */
    private String _idFrame;
    private boolean _isSensor;
    private float _density;
    private float _friction;
    private float _elasticity;
    /**
     * The circle size starts at 0 and the square size at null until their setters are called.
     */
    private float _sizeCircle;
    private Constants.Size _sizeSquare;
    /**
     * The offset starts at (0, 0) rather than null, so it can be read before any setter runs.
     */
    private PointF _offset = new PointF();

    public PhysicsShape(ShapeType type, boolean isCompound, String idFrame, boolean isSensor, float density, float friction, float elasticity) {
        _type = type;
        _isCompound = isCompound;
        _idFrame = idFrame;
        _isSensor = isSensor;
        _density = density;
        _friction = friction;
        _elasticity = elasticity;
    }

    public ShapeType getType() {
        return _type;
    }

    public boolean getIsCompound() {
        return _isCompound;
    }

    public String getIdFrame() {
        return _idFrame;
    }

    public boolean getIsSensor() {
        return _isSensor;
    }

    public float getDensity() {
        return _density;
    }

    public float getFriction() {
        return _friction;
    }

    public float getElasticity() {
        return _elasticity;
    }

    public float getSizeCircle() {
        return _sizeCircle;
    }

    public void setSizeCircle(float sizeCircle) {
        _sizeCircle = sizeCircle;
    }

    public Constants.Size getSizeSquare() {
        return _sizeSquare;
    }

    public void setSizeSquare(Constants.Size sizeSquare) {
        _sizeSquare = sizeSquare;
    }

    public PointF getOffset() {
        return _offset;
    }

    public void setOffset(PointF offset) {
        _offset = offset;
    }
}
