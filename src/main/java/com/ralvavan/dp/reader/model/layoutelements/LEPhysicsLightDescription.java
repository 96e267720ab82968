/*
 * Holds a physics scene parsed from a physics element. Its scalar settings are fixed at
 * construction, while the body list, the collision list and the single PhysicsAction are filled
 * afterwards through the getters, which hand out the live objects. Each collision the parser adds
 * to the list also gets its action list from getAction, keyed by that same collision object.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A physics scene: bodies bound to the page's layout elements fall and collide inside the frame of
 * the "world" element; collisions run actions.
 */
public class LEPhysicsLightDescription extends LayoutElementDescription {

    private String _idWorld;
    /**
     * The parser uses 9.8 when the gravity attribute is absent.
     */
    private float _gravity;
    private float _startBounceSize;
    private boolean _dragNDrop;
    private boolean _maze;
    private boolean _accelerometer;
    /**
     * Both lists start empty and are never null, so a physics element with no body or collision
     * children yields empty lists rather than nulls.
     */
    private List<PhysicsBody> _bodyList = new ArrayList<PhysicsBody>();
    private List<PhysicsCollisionAction> _collisionList = new ArrayList<PhysicsCollisionAction>();
    /**
     * There is one instance per scene, created eagerly so that getAction never returns null.
     */
    private PhysicsAction _action = new PhysicsAction();

    /**
     * @param startBounceSize the scale draggable bodies bounce from (1 for none)
     */
    public LEPhysicsLightDescription(String id, Constants.Rect relativeFrame, Constants.Size originalPageSize, String idWorld, float gravity,
            float startBounceSize, boolean dragNDrop, boolean maze, boolean accelerometer) {
        super(id, relativeFrame, originalPageSize);
        _idWorld = idWorld;
        _gravity = gravity;
        _startBounceSize = startBounceSize;
        _dragNDrop = dragNDrop;
        _maze = maze;
        _accelerometer = accelerometer;
    }

    public String getIdWorld() {
        return _idWorld;
    }

    public float getGravity() {
        return _gravity;
    }

    public float getStartBounceSize() {
        return _startBounceSize;
    }

    public boolean isDragNDrop() {
        return _dragNDrop;
    }

    public boolean isMaze() {
        return _maze;
    }

    public boolean getAccelerometer() {
        return _accelerometer;
    }

    public List<PhysicsBody> getBodyList() {
        return _bodyList;
    }

    public List<PhysicsCollisionAction> getCollisionList() {
        return _collisionList;
    }

    public PhysicsAction getAction() {
        return _action;
    }
}
