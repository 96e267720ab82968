package com.ralvavan.dp.kioskwidgets.model;

/**
 * A document file to download into the cache: its id, the file name it is saved under and its URL.
 */
public class DocumentFileItem
{
	private String _identifier;
	private String _fileName;
	private String _url;

	public DocumentFileItem(String identifier, String fileName, String url)
	{
		_identifier = identifier;
		_fileName = fileName;
		_url = url;
	}

	public String getIdentifier()
	{
		return _identifier;
	}

	public String getFileName()
	{
		return _fileName;
	}

	public String getURL()
	{
		return _url;
	}
}
