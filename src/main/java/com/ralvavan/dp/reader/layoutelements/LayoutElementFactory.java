/*
 * Picks the element class for a description by testing its runtime type in a fixed order, then
 * gives the description to the new element. An unknown kind yields null, and no element is created
 * for it.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLight;
import com.ralvavan.dp.reader.layoutelements.specific.LEDefinition;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;

/**
 * Builds the layout element that shows a description.
 */
public class LayoutElementFactory {

    /**
     * @return the element with its description, or null for a description of no known kind
     */
    public static LayoutElement<?> getLayoutElement(LayoutElementDescription description, Context context) {
        LayoutElement<?> element;
        // The first matching test wins. If one of these description classes extended another
        // listed here, its test would have to come first.
        if (description instanceof LEBackgroundPDFDescription) {
            element = new LEBackgroundPDF(context);
        } else if (description instanceof LEImageDescription) {
            element = new LEImage(context);
        } else if (description instanceof LEWebViewDescription) {
            element = new LEWebView(context);
        } else if (description instanceof LEMarkerDescription) {
            element = new LEMarker(context);
        } else if (description instanceof LEDefinitionDescription) {
            element = new LEDefinition(context);
        } else if (description instanceof LESubLayoutDescription) {
            element = new LESubLayout(context);
        } else if (description instanceof LEPhysicsLightDescription) {
            element = new LEPhysicsLight(context);
        } else {
            // Callers have to handle null.
            return null;
        }
        // The cast inside is unchecked, so the element chosen above has to be the one whose type
        // parameter takes this description. A mismatch would show only when the element reads its
        // description.
        element.setLayoutElementDescription(description);
        return element;
    }
}
