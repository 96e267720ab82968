package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.engine.ITouchEventWell;

/**
 * Receives the gestures that an event well hands to a layout element.
 */
public interface LayoutElementEventWellListener<L extends LayoutElement<?>> extends ITouchEventWell {

    L getLayoutElement();
}
