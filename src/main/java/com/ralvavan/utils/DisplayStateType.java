package com.ralvavan.utils;

/**
 * Display state of a view that is added or removed with an animation.
 */
public enum DisplayStateType {
	ADDING, ADDED, REMOVING, REMOVED
}
