package com.ralvavan.dp.reader.model.actions;

/**
 * Shows the target layout element full screen in a popup.
 */
public class AveActionPopupFullScreen extends AveActionDescription {

    public AveActionPopupFullScreen(String targetId) {
        super(targetId);
    }
}
