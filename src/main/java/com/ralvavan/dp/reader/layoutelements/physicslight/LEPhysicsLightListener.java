/*
 * Keeps the collisions of a physics page up to date from the contacts of its world. On each
 * contact between two bodies whose user data are PhysicsBody, every collision of the matching type
 * naming those two bodies, in either order, has its fulfiled flag set. "TouchUpInside" is set only
 * while a dragged body begins a contact and is cleared when the contact ends. The list is shared:
 * the flags are set on the objects the caller gave.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.dynamics.contacts.Contact;

import java.util.List;

/**
 * Marks fulfiled the collisions of the physics page that two touching bodies match: "contact" when they
 * meet, "contactEnd" when they part, "TouchUpInside" while a dragged body touches the other.
 */
public class LEPhysicsLightListener implements ContactListener {

    private final List<PhysicsCollisionAction> _collisions;
    private boolean _touchUpInside;
    /**
     * Set from outside while a body is dragged; begins of contact read it.
     */
    private boolean _dragged;

    public LEPhysicsLightListener(List<PhysicsCollisionAction> collisions) {
        _collisions = collisions;
    }

    public void setTouchUpInside(boolean touchUpInside) {
        _touchUpInside = touchUpInside;
    }

    public boolean isTouchUpInside() {
        return _touchUpInside;
    }

    public void setDragged(boolean dragged) {
        _dragged = dragged;
    }

    @Override
    public void beginContact(Contact contact) {
        mark(contact, "contact", true);
        if (_dragged) {
            // Marks touch-inside only for contacts that start during a drag.
            mark(contact, "TouchUpInside", true);
        }
    }

    @Override
    public void endContact(Contact contact) {
        mark(contact, "contactEnd", true);
        // Ending a contact clears touch-inside in the same call that marks contactEnd.
        mark(contact, "TouchUpInside", false);
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
    }

    private void mark(Contact contact, String type, boolean fulfiled) {
        Object a = contact.getFixtureA().getBody().getUserData();
        Object b = contact.getFixtureB().getBody().getUserData();
        // Contacts with a body that carries no PhysicsBody are ignored.
        if (!(a instanceof PhysicsBody) || !(b instanceof PhysicsBody)) {
            return;
        }
        String nameA = ((PhysicsBody) a).getBodyName();
        String nameB = ((PhysicsBody) b).getBodyName();
        for (PhysicsCollisionAction collision : _collisions) {
            // A collision listing B then A matches a contact of A and B; every matching entry is
            // marked, duplicates included.
            if (collision.getCollisionType().equals(type)
                    && ((collision.getFirstBodyName().equals(nameA) && collision.getSecondBodyName().equals(nameB))
                    || (collision.getFirstBodyName().equals(nameB) && collision.getSecondBodyName().equals(nameA)))) {
                collision.setFulfiled(fulfiled);
            }
        }
    }
}
