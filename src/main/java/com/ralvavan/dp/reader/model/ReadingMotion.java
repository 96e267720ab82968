package com.ralvavan.dp.reader.model;

/**
 * A zone of a screen that the guided navigation zooms to, in reading order. The frame is a
 * fraction of the screen; the type tells how the zone is read ("711", "730", ...).
 */
public class ReadingMotion {

    private String _type;
    private Constants.Rect _relativeFrame;

    public ReadingMotion(String type, Constants.Rect relativeFrame) {
        _type = type;
        _relativeFrame = relativeFrame;
    }

    public String getType() {
        return _type;
    }

    public Constants.Rect getRelativeFrame() {
        return _relativeFrame;
    }
}
