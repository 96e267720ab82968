/*
 * A serializable value holding a part's id, name, size and source url; getZave reads only the size
 * and url, and the ordering uses only the id.
 */
package com.ralvavan.utils.zave;

import java.io.Serializable;

/**
 * One downloadable part of a multi-part issue package. Parts sort by id.
 */
public class ZavePart implements Comparable<ZavePart>, Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String _partName;
	private long _zavePartSize;
	private String _zavePartSrc;

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public void setPartName(String partName) {
		_partName = partName;
	}

	public long getZavePartSize() {
		return _zavePartSize;
	}

	public void setZavePartSize(long zavePartSize) {
		_zavePartSize = zavePartSize;
	}

	public String getZavePartSrc() {
		return _zavePartSrc;
	}

	public void setZavePartSrc(String zavePartSrc) {
		_zavePartSrc = zavePartSrc;
	}

	@Override
	public int compareTo(ZavePart another) {
		// String.valueOf makes a null id compare as the text "null", so sorting never throws on a
		// missing id.
		return String.valueOf(_id).compareTo(String.valueOf(another._id));
	}
}
