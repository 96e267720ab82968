package com.ralvavan.dp.reader.model.actions;

/**
 * An action run by a menu item or a physics collision; it acts on the layout element whose id is
 * its target id.
 */
public class AveActionDescription {

    private String _targetId;

    public AveActionDescription(String targetId) {
        _targetId = targetId;
    }

    public String getTargetId() {
        return _targetId;
    }
}
