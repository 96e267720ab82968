/*
 * Identifies a collision by its type string and two body names. It is also the key of
 * PhysicsAction's map, matched by identity because equals is not overridden.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

/**
 * A collision between two bodies (by body name) that runs actions: "contact", "contactEnd" or
 * "TouchUpInside".
 */
public class PhysicsCollisionAction {

    /**
     * The type is stored as given, with no check against the three names.
     */
    private String _collisionType;
    private String _firstBodyName;
    private String _secondBodyName;
    /**
     * Starts false and changes only through its setter.
     */
    private boolean _fulfiled;

    public PhysicsCollisionAction(String collisionType, String firstBodyName, String secondBodyName) {
        _collisionType = collisionType;
        _firstBodyName = firstBodyName;
        _secondBodyName = secondBodyName;
    }

    public String getCollisionType() {
        return _collisionType;
    }

    public String getFirstBodyName() {
        return _firstBodyName;
    }

    public String getSecondBodyName() {
        return _secondBodyName;
    }

    public boolean isFulfiled() {
        return _fulfiled;
    }

    public void setFulfiled(boolean fulfiled) {
        _fulfiled = fulfiled;
    }
}
