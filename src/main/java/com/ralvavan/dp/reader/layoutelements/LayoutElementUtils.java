package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Geometry of layout elements.
 */
public class LayoutElementUtils {

    /**
     * @return the element's rect in its page drawn at the given scale
     */
    public static Constants.Rect getOriginalBounds(LayoutElementDescription description, double scale) {
        Constants.Rect frame = description.getRelativeFrame();
        Constants.Size page = description.getOriginalPageSize();
        return new Constants.Rect(frame.origin.x * page.width * scale, frame.origin.y * page.height * scale, frame.size.width * page.width * scale,
                frame.size.height * page.height * scale);
    }
}
