package com.ralvavan.dp.reader.model.layoutelements.specific;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A definition card: a word, its definition and an optional image left of or above the text.
 */
public class LEDefinitionDescription extends LayoutElementDescription {

    public enum ImagePosition {
        LEFT, TOP
    }

    private String _word;
    private String _definition;
    private BayardType _type;
    private String _imagePath;
    private ImagePosition _imagePosition;

    /**
     * @param imagePath absolute path of the image, or null for none
     */
    public LEDefinitionDescription(String id, Constants.Rect relativeFrame, Constants.Size originalPageSize, String word, String definition,
            BayardType type, String imagePath, ImagePosition imagePosition) {
        super(id, relativeFrame, originalPageSize);
        _word = word;
        _definition = definition;
        _type = type;
        _imagePath = imagePath;
        _imagePosition = imagePosition;
    }

    public String getWord() {
        return _word;
    }

    public String getDefinition() {
        return _definition;
    }

    public BayardType getType() {
        return _type;
    }

    public boolean isImageEnabled() {
        return _imagePath != null;
    }

    public String getImagePath() {
        return _imagePath;
    }

    public ImagePosition getImagePosition() {
        return _imagePosition;
    }
}
