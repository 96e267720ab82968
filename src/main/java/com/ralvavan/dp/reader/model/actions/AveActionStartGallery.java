package com.ralvavan.dp.reader.model.actions;

/**
 * Opens the images of the document in a gallery, starting at the given image.
 */
public class AveActionStartGallery extends AveActionDescription {

    private String _imageStarter;
    private int _mode;

    public AveActionStartGallery() {
        super(null);
    }

    public String getImageStarter() {
        return _imageStarter;
    }

    public void setImageStarter(String imageStarter) {
        _imageStarter = imageStarter;
    }

    public int getMode() {
        return _mode;
    }

    public void setMode(int mode) {
        _mode = mode;
    }
}
