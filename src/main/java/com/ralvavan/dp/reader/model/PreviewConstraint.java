package com.ralvavan.dp.reader.model;

/**
 * The size a preview must be scaled to: a height or a width in pixels, the other side following
 * the image's ratio.
 */
public class PreviewConstraint {

    public static final int PREVIEW_CONSTRAINT_HEIGHT = 0;
    public static final int PREVIEW_CONSTRAINT_WIDTH = 1;

    private int _type;
    private int _value;
    private boolean _filter;

    /**
     * @param filter whether the scaled bitmap is filtered
     */
    public PreviewConstraint(int type, int value, boolean filter) {
        _type = type;
        _value = value;
        _filter = filter;
    }

    public int getType() {
        return _type;
    }

    public int getValue() {
        return _value;
    }

    public boolean isFilter() {
        return _filter;
    }
}
