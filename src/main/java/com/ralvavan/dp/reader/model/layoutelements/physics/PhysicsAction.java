/*
 * Maps each collision to its list of actions; a missing list is created and stored on first
 * request, so a lookup never returns null.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The actions of a physics scene, by the collision that runs them.
 */
public class PhysicsAction {

    /**
     * Keys compare by identity, since PhysicsCollisionAction overrides neither equals nor
     * hashCode; two collisions with the same type and names get separate lists.
     */
    private Map<PhysicsCollisionAction, List<AveActionDescription>> _actions = new HashMap<PhysicsCollisionAction, List<AveActionDescription>>();

    public List<AveActionDescription> getAveActionsList(PhysicsCollisionAction collision) {
        List<AveActionDescription> actions = _actions.get(collision);
        if (actions == null) {
            actions = new ArrayList<AveActionDescription>();
            _actions.put(collision, actions);
        }
        return actions;
    }
}
