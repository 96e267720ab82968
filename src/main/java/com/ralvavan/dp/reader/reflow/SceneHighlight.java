package com.ralvavan.dp.reader.reflow;

/**
 * How the scenes of a reflow text are shown: chained scenes follow each other in one text.
 */
public class SceneHighlight {

    private boolean _chainedSceneUsed;

    public void setIsChainedSecenUsed(boolean chainedSceneUsed) {
        _chainedSceneUsed = chainedSceneUsed;
    }
}
