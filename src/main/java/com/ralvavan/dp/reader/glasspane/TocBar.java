/*
 * Provides the glasspane bar that shows the document's table of contents as a tree list.
 * createGlasspaneBar builds the TocView only once, and only when the document has TOC content. It
 * binds a TocContentAdapter over the root entries and registers this bar for OnTocRequest events.
 * Choosing an entry passes its location through the TocBarImplementation to the ReaderView and
 * then toggles the glasspane. While the bar is faded out, its list adapter is detached, and it is
 * reattached on fade-in. Every request is ignored while no view exists.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.widgets.treelistview.BaseTreeAdapter;
import com.ralvavan.utils.widgets.treelistview.TreeGlueAdapter;

import java.util.List;

public class TocBar extends Glasspane.GlasspaneBar implements OnTocRequest {

    protected TocView _view;
    /**
     * The glue adapter the list wraps the tree adapter in. It is kept here so it can be reattached
     * after onBarFadeOut clears it.
     */
    protected TreeGlueAdapter _adapter;

    ///////////////
    // Interface //
    ///////////////

    public interface TocBarImplementation {
        public void goToLocation(ReaderLocation goToLocation);
    }

    ////////////
    // Builds //
    ////////////

    private TocBarImplementation buildImpl(final Context context, String application, final AVEDocument document, final ReaderView readerView) {
        return new TocBarImplementation() {
            @Override
            public void goToLocation(ReaderLocation goToLocation) {
                // A null location is ignored. Otherwise the reader moves to it and the glasspane
                // visibility is toggled.
                if (goToLocation != null) {
                    readerView.goToLocation(goToLocation, true);
                    _associatedGlasspane.toggleVisibility();
                }
            }
        };
    }

    ///////////////////////
    // Glasspane api impl//
    ///////////////////////

    public TocBar(Glasspane associatedGlasspane) {
        super(associatedGlasspane);
    }

    @Override
    public View createGlasspaneBar(Context context, String application,
                                   AVEDocument document, ReaderView readerView) {

        // The view is built once, so later calls return the same view whatever their arguments. It
        // stays null, and null is returned, when the document has no TOC.
        if (_view == null && document.getTocContent()!=null) {
            _view = new TocView(context, buildImpl(context, application, document, readerView));
            _view._listView.setTreeAdapter(new TocContentAdapter(context, _view, document.getTocContent().getChildren()));
            // The list exposes the TreeGlueAdapter built around the tree adapter, hence the cast.
            _adapter = (TreeGlueAdapter) _view._listView.getAdapter();
            _view.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 42, GlasspaneLayout.LayoutParams.Position.CONTENT));

            _view.initColors();
            // The bar listens for TOC requests only once a view exists to act on them.
            DispatchListenersManager.getInstance().addListener(OnTocRequest.class, this);
        }
        return _view;
    }

    @Override
    public void setTocVisibility(boolean visible, boolean animation) {
        if(_view != null) {
            _view.setState(visible, animation);
        }
    }

    @Override
    public void toggleToc() {
        if (_view != null) {
            _view.toggle();
        }
    }

    @Override
    public void onBarFadeOut() {
        if (_view != null) {
            _view.setState(false);
            // The adapter is detached while the bar is faded out; onBarFadeIn restores the saved
            // one.
            _view._listView.setAdapter(null);
        }
    }

    @Override
    public void onBarFadeIn() {
        if (_view != null) {
            _view._listView.setAdapter(_adapter);
        }
    }

    /**
     * A tree adapter over a list of TOC entries at one nesting level. Each entry's children get
     * their own adapter through abstractGetChildAdapter.
     */
    public static class TocContentAdapter extends BaseTreeAdapter<TocContent>{

        protected Context _ctx;
        protected TocView _parent;

        public TocContentAdapter(Context context, TocView parent, List<TocContent> rootItems) {
            this(context,parent,rootItems,0);
        }

        TocContentAdapter(Context context, TocView parent, List<TocContent> rootItems, int level) {
            super(context, rootItems, level);
            _ctx = context;
            _parent = parent;
        }

        @Override
        public BaseTreeAdapter<TocContent> abstractGetChildAdapter(int rawPosition, int level) {
            // Builds the adapter for the children of the entry at rawPosition, at the level passed
            // in by the caller.
            return new TocContentAdapter(_ctx,_parent,_boundItems.get(rawPosition).getChildren(),level);
        }

        @Override
        public View abstractGetView(int rawPosition, int actualPosition, View convertView, ViewGroup parent) {

            // A new row is created from the TocView's inner row class only when no recycled view
            // is offered. It is then filled with the entry at actualPosition, and rawPosition is
            // passed along with it.
            if (convertView==null)
                convertView = _parent.new TocEntryView(_ctx);

            ((TocView.TocEntryView) convertView).reuse(_boundItems.get(actualPosition), rawPosition);

            return convertView;
        }

    }
}
