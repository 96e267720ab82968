package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the table of contents; the root entry only holds the top-level entries.
 */
public class TocContent {

    private String _title;
    private String _subTitle;
    private String _preview;
    private ReaderLocation _location;
    private List<TocContent> _children = new ArrayList<TocContent>();

    public TocContent(String title, String subTitle, String preview, ReaderLocation location) {
        _title = title;
        _subTitle = subTitle;
        _preview = preview;
        _location = location;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubTitle() {
        return _subTitle;
    }

    /**
     * @return the absolute path of the entry's image, or null.
     */
    public String getPreview() {
        return _preview;
    }

    public ReaderLocation getLocation() {
        return _location;
    }

    public List<TocContent> getChildren() {
        return _children;
    }
}
