/*
 * Holds one physics body: the settings parsed from a body element, the shapes the parser appends
 * to its live shape list, and run-time state set later through setters. That run-time state is the
 * three positions, the size, the previous angle and the jbox2d Body, which stay null or zero until
 * set. The no-argument constructor leaves ids and names null, both enable flags true, category 1
 * and mask 0xFFFF, the same defaults the parser applies.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.Point;
import android.graphics.PointF;

import org.jbox2d.dynamics.Body;

import java.util.ArrayList;
import java.util.List;

/**
 * A body of a physics scene, bound to the layout element whose id is its image id, and its state
 * while the scene runs.
 */
public class PhysicsBody {

    private String _idBody;
    private String _idImg;
    private String _bodyName;
    /**
     * Both flags default to true, matching the parser's default for enable.
     */
    private boolean _enable = true;
    private boolean _wasEnable = true;
    private boolean _static;
    private boolean _fixedRot;
    private boolean _draggable;
    private boolean _dropable;
    /**
     * The angle is in degrees; the previous angle starts at 0 and has a setter but no getter in
     * this class.
     */
    private float _angle;
    private float _previousAngle;
    private float _linearDamping;
    /**
     * Category 1 sets only the lowest bit. The mask 0xFFFF sets all 16 low bits, so by default
     * every category is listed.
     */
    private int _collisionType = 1;
    private int _filterList = 0xFFFF;
    private List<PhysicsShape> _shapeList = new ArrayList<PhysicsShape>();
    /**
     * All three positions are null until set; no constructor fills them.
     */
    private PointF _pos;
    private PointF _posOrigin;
    private PointF _posCurrent;
    /**
     * The size is null until set and has no getter in this class.
     */
    private Point _size;
    /**
     * The jbox2d body is null until setBody is called; nothing in this class reads it.
     */
    private Body _body;

    public PhysicsBody() {
    }

    /**
     * @param angle         the start angle, in degrees
     * @param collisionType the collision category bits of the body
     * @param filterList    the category bits it collides with
     */
    public PhysicsBody(String idBody, String idImg, String bodyName, boolean enable, boolean isStatic, boolean fixedRot, boolean draggable,
            boolean dropable, float angle, float linearDamping, int collisionType, int filterList) {
        _idBody = idBody;
        _idImg = idImg;
        _bodyName = bodyName;
        _enable = enable;
        // Starts as a copy of enable, so the two flags agree until one of them is changed through
        // its own setter.
        _wasEnable = enable;
        _static = isStatic;
        _fixedRot = fixedRot;
        _draggable = draggable;
        _dropable = dropable;
        _angle = angle;
        _linearDamping = linearDamping;
        _collisionType = collisionType;
        _filterList = filterList;
    }

    public String getIdBody() {
        return _idBody;
    }

    public void setIdBody(String idBody) {
        _idBody = idBody;
    }

    public String getIdImg() {
        return _idImg;
    }

    public String getBodyName() {
        return _bodyName;
    }

    public void setBodyName(String bodyName) {
        _bodyName = bodyName;
    }

    public boolean isEnable() {
        return _enable;
    }

    public void setEnable(boolean enable) {
        _enable = enable;
    }

    public boolean isWasEnable() {
        return _wasEnable;
    }

    public void setWasEnable(boolean wasEnable) {
        _wasEnable = wasEnable;
    }

    public boolean isStatic() {
        return _static;
    }

    public void setStatic(boolean isStatic) {
        _static = isStatic;
    }

    public boolean isFixedRot() {
        return _fixedRot;
    }

    public boolean isDraggable() {
        return _draggable;
    }

    public boolean isDropable() {
        return _dropable;
    }

    public float getAngle() {
        return _angle;
    }

    public void setAngle(float angle) {
        _angle = angle;
    }

    public void setPreviousAngle(float previousAngle) {
        _previousAngle = previousAngle;
    }

    public float getLinearDamping() {
        return _linearDamping;
    }

    public int getCollisionType() {
        return _collisionType;
    }

    public int getFilterList() {
        return _filterList;
    }

    public List<PhysicsShape> getShapeList() {
        return _shapeList;
    }

    public PointF getPos() {
        return _pos;
    }

    public void setPos(PointF pos) {
        _pos = pos;
    }

    public PointF getPosOrigin() {
        return _posOrigin;
    }

    public void setPosOrigin(PointF posOrigin) {
        _posOrigin = posOrigin;
    }

    public PointF getPosCurrent() {
        return _posCurrent;
    }

    public void setPosCurrent(PointF posCurrent) {
        _posCurrent = posCurrent;
    }

    public void setSize(Point size) {
        _size = size;
    }

    public Body getBody() {
        return _body;
    }

    public void setBody(Body body) {
        _body = body;
    }
}
