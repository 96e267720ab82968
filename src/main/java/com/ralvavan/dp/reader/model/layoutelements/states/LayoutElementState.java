package com.ralvavan.dp.reader.model.layoutelements.states;

import java.io.Serializable;

/**
 * The state of a layout element carried to a later reader (nested documents); each kind of
 * element keeps its own state in a subclass.
 */
public class LayoutElementState implements Serializable {

    private static final long serialVersionUID = 1L;
}
