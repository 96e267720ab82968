package com.ralvavan.dp.reader.model;

/**
 * A file of the issue folder.
 */
public class FileSource {

    private String _absoluteFilePath;

    public FileSource(String absoluteFilePath) {
        _absoluteFilePath = absoluteFilePath;
    }

    public String getAbsoluteFilePath() {
        return _absoluteFilePath;
    }
}
