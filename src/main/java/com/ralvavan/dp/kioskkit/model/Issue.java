/*
 * Persists one issue as an ORMLite row in the Issue table and serves it to the app as a
 * Serializable model. getIssueFromIssueInfo builds an instance from a connection-layer IssueInfo
 * and turns the metadata and the four id lists into JSON text columns with Gson. Those columns are
 * decoded lazily: getMetaDatas and the four list getters parse the text on first call and cache
 * the result in fields that are not stored in the table. Availability is kept as an int code and
 * converted to and from ConnectionGlobals.IssueAvailability by the accessors.
 */
package com.ralvavan.dp.kioskkit.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.Gson;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = Issue.DB_TABLE_NAME)
public class Issue implements Serializable
{

	public static final String DB_TABLE_NAME = "Issue";

	public static final String ID_FIELD_NAME = "id";
	public static final String NAME_FIELD_NAME = "name";
	public static final String DESCRIPTION_FIELD_NAME = "description";
	public static final String PUBLICATIONDATE_FIELD_NAME = "publicationDate";
	public static final String VERSION_FIELD_NAME = "version";
	public static final String TYPE_FIELD_NAME = "type";
	public static final String SKU_FIELD_NAME = "sku";
	public static final String PRICE_FIELD_NAME = "price";
	public static final String ACQUIRED_FIELD_NAME = "acquired";
	public static final String INLIBRARY_FIELD_NAME = "inLibrary";
	public static final String ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME = "acquirableViaSubscription";
	public static final String AVAILABLE_FIELD_NAME = "available";
	public static final String DOWNLOADDATE_FIELD_NAME = "downloadDate";
	public static final String MANIFEST_FIELD_NAME = "manifest";
	public static final String TEST_FIELD_NAME = "test";
	public static final String READ_FIELD_NAME = "read";
	public static final String READDATE_FIELD_NAME = "readDate";
	public static final String NUMBER_FIELD_NAME = "numberState";
	public static final String BUYING_FIELD_NAME = "buuyingState";
	public static final String METADATA_FIELD_NAME = "metadata";
	public static final String KIND_FIELD_NAME = "kind";
	public static final String COVER_ID_FIELD_NAME = "coverId";
	public static final String COVER_IDS_FIELD_NAME = "coverIds";
	public static final String THUMBNAIL_ID_FIELD_NAME = "thumbnailId";
	public static final String THUMBNAIL_IDS_FIELD_NAME = "thumbnailIds";
	public static final String PREVIEW_ID_FIELD_NAME = "previewId";
	public static final String PREVIEW_IDS_FIELD_NAME = "previewIds";
	public static final String SUMMARY_ID_FIELD_NAME = "summaryId";
	public static final String SUMMARY_IDS_FIELD_NAME = "summaryIds";



	private static final long serialVersionUID = 1L;

	public Issue()
	{
		super();
	}

	/**
	 * Primary key of the table; hashCode also reads it, so it must be non-null before an Issue is
	 * hashed.
	 */
	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private String _id;

	@DatabaseField(columnName = NAME_FIELD_NAME)
	private String _name;

	@DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
	private String _description;

	/**
	 * DATE_LONG stores the date as a long number column rather than as text; readDate below uses
	 * the same type.
	 */
	@DatabaseField(columnName = PUBLICATIONDATE_FIELD_NAME, dataType = DataType.DATE_LONG)
	private Date _publicationDate;

	@DatabaseField(columnName = VERSION_FIELD_NAME)
	private String _version;

	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private String _type;

	@DatabaseField(columnName = SKU_FIELD_NAME)
	private String _sku;

	@DatabaseField(columnName = PRICE_FIELD_NAME)
	private String _price;

	@DatabaseField(columnName = ACQUIRED_FIELD_NAME)
	private boolean _acquired;

	@DatabaseField(columnName = INLIBRARY_FIELD_NAME)
	private boolean _inLibrary;

	@DatabaseField(columnName = ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME)
	private boolean _acquirableViaSubscription;

	/**
	 * Raw availability code. getAvailability turns it back into the enum, and isAvailable compares
	 * it against the ReadyForSale code.
	 */
	@DatabaseField(columnName = AVAILABLE_FIELD_NAME)
	private int _availability;

	@DatabaseField(columnName = MANIFEST_FIELD_NAME)
	private String _manifest;

	@DatabaseField(columnName = TEST_FIELD_NAME)
	private boolean _test;

	@DatabaseField(columnName = READ_FIELD_NAME)
	private boolean _read;

	@DatabaseField(columnName = READDATE_FIELD_NAME, dataType = DataType.DATE_LONG)
	private Date _readDate;

	/**
	 * Foreign reference to the owning Title. With foreignAutoRefresh, ORMLite loads the Title's
	 * columns when the Issue is read, instead of filling in only its id.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Title _title;

	@DatabaseField(columnName = NUMBER_FIELD_NAME)
	private String _number;

	@DatabaseField(columnName = BUYING_FIELD_NAME)
	private boolean _isBuying = false;

	/**
	 * JSON text of the metadata map as written by Gson; getMetaDatas decodes it.
	 */
	@DatabaseField(columnName = METADATA_FIELD_NAME)
	private String _metadata;

	@DatabaseField(columnName = KIND_FIELD_NAME)
	private String _kind;

	@DatabaseField(columnName = COVER_ID_FIELD_NAME)
	private String _coverId;

	/**
	 * JSON array text of ids, kept beside the single id in _coverId; getCoverIds decodes it. The
	 * thumbnail, preview and summary pairs below follow the same scheme.
	 */
	@DatabaseField(columnName = COVER_IDS_FIELD_NAME)
	private String _coverIds;

	@DatabaseField(columnName = THUMBNAIL_ID_FIELD_NAME)
	private String _thumbnailId;

	@DatabaseField(columnName = THUMBNAIL_IDS_FIELD_NAME)
	private String _thumbnailIds;

	@DatabaseField(columnName = PREVIEW_ID_FIELD_NAME)
	private String _previewId;

	@DatabaseField(columnName = PREVIEW_IDS_FIELD_NAME)
	private String _previewIds;

	@DatabaseField(columnName = SUMMARY_ID_FIELD_NAME)
	private String _summaryId;

	@DatabaseField(columnName = SUMMARY_IDS_FIELD_NAME)
	private String _summaryIds;

	private List<String> _coverIdsList;

	private List<String> _previewIdsList;

	private List<String> _thumbnailIdsList;

	private List<String> _summaryIdsList;


	/**
	 * Decoded metadata cache, not a column; setMetaData clears it so that the next getMetaDatas
	 * call parses the text again.
	 */
	private HashMap<String, Object> _metadatas;


	public String getId()
	{
		return _id;
	}

	public void setId(String id)
	{
		_id = id;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		_description = description;
	}

	public Date getPublicationDate()
	{
		return _publicationDate;
	}

	public void setPublicationDate(Date publicationDate)
	{
		_publicationDate = publicationDate;
	}

	public String getVersion()
	{
		return _version;
	}

	public void setVersion(String version)
	{
		_version = version;
	}

	public String getType()
	{
		return _type;
	}

	public String getSku()
	{
		return _sku;
	}

	public String getPrice()
	{
		return _price;
	}

	public String getMetaData()
	{
		return _metadata;
	}

	public void setType(String type)
	{
		_type = type;
	}

	public void setSku(String sku)
	{
		_sku = sku;
	}

	public void setPrice(String price)
	{
		_price = price;
	}

	public boolean isTest()
	{
		return _test;
	}

	public void setTest(boolean test)
	{
		_test = test;
	}

	public boolean isAcquired()
	{
		return _acquired;
	}

	public void setAcquired(boolean acquired)
	{
		_acquired = acquired;
	}

	public boolean isInLibrary()
	{
		return _inLibrary;
	}

	public void setInLibrary(boolean inLibrary)
	{
		_inLibrary = inLibrary;
	}

	public boolean isAcquirableViaSubscription()
	{
		return _acquirableViaSubscription;
	}

	public void setAcquirableViaSubscription(boolean acquirableViaSubscription)
	{
		_acquirableViaSubscription = acquirableViaSubscription;
	}

	/**
	 * Stores the enum's int code, which is the same form the column holds.
	 */
	public void setAvailability(ConnectionGlobals.IssueAvailability availability)
	{
		_availability = availability.getIssueAvailability();
	}

	public void setAvailability(int availability)
	{
		_availability = availability;
	}

	public ConnectionGlobals.IssueAvailability getAvailability()
	{
		// Maps the stored code back through the enum's static lookup; what an unknown code yields
		// depends on that lookup.
		return ConnectionGlobals.IssueAvailability.getIssueAvailability(_availability);
	}

	public boolean isAvailable()
	{
		// Compares the codes directly, without an enum lookup; any state other than ReadyForSale
		// counts as unavailable.
		return _availability == ConnectionGlobals.IssueAvailability.ReadyForSale.getIssueAvailability();
	}

	public String getManifest()
	{
		return _manifest;
	}

	public void setManifest(String manifest)
	{
		_manifest = manifest;
	}

	public boolean isRead()
	{
		return _read;
	}

	public void setRead(boolean read)
	{
		_read = read;
	}

	public Date getReadDate()
	{
		return _readDate;
	}

	public void setReadDate(Date readDate)
	{
		_readDate = readDate;
	}

	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public Title getTitle()
	{
		return _title;
	}

	public void setTitle(Title title)
	{
		_title = title;
	}

	public String getNumber()
	{
		return _number;
	}

	public void setNumber(String number)
	{
		_number = number;
	}

	public boolean isFree()
	{
		// An issue counts as free when it has no SKU. TextUtils.isEmpty is true for both null and
		// the empty string.
		return TextUtils.isEmpty(_sku);
	}

	public void setMetaData(String metadata)
	{
		// The cached map is dropped first so that getMetaDatas does not return a map decoded from
		// the old text.
		_metadatas = null;
		_metadata = metadata;
	}

	public void setBuying(boolean isBuying)
	{
		_isBuying = isBuying;
	}

	public boolean isBuying()
	{
		return _isBuying;
	}

	public String getKind()
	{
		return _kind;
	}

	public void setKind(String kind)
	{
		_kind = kind;
	}

	public String getCoverId()
	{
		return _coverId;
	}

	public void setCoverId(String coverId)
	{
		_coverId = coverId;
	}

	public void setCoverIds(String coverIds)
	{
		_coverIds = coverIds;
	}

	public String getSummaryId()
	{
		return _summaryId;
	}

	public void setSummaryId(String summaryId)
	{
		_summaryId = summaryId;
	}

	public void setSummaryIds(String summaryIds)
	{
		_summaryIds = summaryIds;
	}

	public String getThumbnailId()
	{
		return _thumbnailId;
	}

	public void setThumbnailId(String thumbnailId)
	{
		_thumbnailId = thumbnailId;
	}

	public void setThumbnailIds(String thumbnailIds)
	{
		_thumbnailIds = thumbnailIds;
	}

	public String getPreviewId()
	{
		return _previewId;
	}

	public void setPreviewId(String previewId)
	{
		_previewId = previewId;
	}

	public void setPreviewIds(String previewIds)
	{
		_previewIds = previewIds;
	}


	public HashMap<String, Object> getMetaDatas()
	{
		// Decodes only on the first call. Later calls return the same map instance, so changes to
		// it are shared by all callers but never written back to _metadata.
		if (_metadatas == null)
		{
			// Gson writes a null metadata object as the text null, and that text gives an empty
			// map here instead of being parsed. equalsIgnoreCase is called on the text itself, so
			// metadata must be set before this runs.
			if (!getMetaData().equalsIgnoreCase("null"))
			{
				_metadatas = JSONUtils.dictionaryWithJSONString(getMetaData());
			}
			else
			{
				_metadatas = new HashMap<String, Object>();
			}
		}
		return _metadatas;
	}

	/**
	 * The four ...Datas getters return the raw JSON column text; they do not decode it or touch
	 * the cached lists.
	 */
	public String getCoverIdsDatas()
	{
		return _coverIds;
	}

	public String getThumbnailIdsDatas()
	{
		return _thumbnailIds;
	}

	public String getSummaryIdsDatas()
	{
		return _summaryIds;
	}

	public String getPreviewIdsDatas()
	{
		return _previewIds;
	}


	/**
	 * The guard checks the _coverIds text. When it is "null" the result is an empty list. The
	 * parsed list is cached and setCoverIds does not reset it.
	 */
	public List<String> getCoverIds()
	{
		if (_coverIdsList == null)
		{
			// The literal comes first so a null _coverIds does not throw here; a null value is
			// passed on to JSONUtils.createListFromJsonArray.
			if (!"null".equalsIgnoreCase(_coverIds))
			{
				_coverIdsList = JSONUtils.createListFromJsonArray(_coverIds);
			}
			else
			{
				_coverIdsList = new ArrayList<String>();
			}
		}
		return _coverIdsList;
	}

	/**
	 * Same rule as getCoverIds: guarded by the _thumbnailIds text, parsed once from _thumbnailIds.
	 */
	public List<String> getThumbnailIds()
	{
		if (_thumbnailIdsList == null)
		{
			if (!"null".equalsIgnoreCase(_thumbnailIds))
			{
				_thumbnailIdsList = JSONUtils.createListFromJsonArray(_thumbnailIds);
			}
			else
			{
				_thumbnailIdsList = new ArrayList<String>();
			}
		}
		return _thumbnailIdsList;
	}

	/**
	 * Same rule as getCoverIds: guarded by the _summaryIds text, parsed once from _summaryIds.
	 */
	public List<String> getSummaryIds()
	{
		if (_summaryIdsList == null)
		{
			if (!"null".equalsIgnoreCase(_summaryIds))
			{
				_summaryIdsList = JSONUtils.createListFromJsonArray(_summaryIds);
			}
			else
			{
				_summaryIdsList = new ArrayList<String>();
			}
		}
		return _summaryIdsList;
	}

	/**
	 * Same rule as getCoverIds: guarded by the _previewIds text, parsed once from _previewIds.
	 */
	public List<String> getPreviewIds()
	{
		if (_previewIdsList == null)
		{
			if (!"null".equalsIgnoreCase(_previewIds))
			{
				_previewIdsList = JSONUtils.createListFromJsonArray(_previewIds);
			}
			else
			{
				_previewIdsList = new ArrayList<String>();
			}
		}
		return _previewIdsList;
	}


	@Override
	public String toString()
	{
		// Includes only id, name, price, read and readDate; all other fields are left out.
		StringBuilder sb = new StringBuilder(this.getClass().getName() + "[");
		sb.append("id=").append(_id).append(", ").append("name=").append(_name).append(",  price=").append(_price)
				.append(", read=").append(_read).append(", readDate=").append(_readDate).append("]");
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		// Adds the class name's hash to the id's hash, so issues with the same id hash equally. A
		// null _id throws NullPointerException.
		return this.getClass().getName().hashCode() + _id.hashCode();
	}

	public static Issue getIssueFromIssueInfo(IssueInfo issueInfo, Title title, Gson gson)
	{
		Issue issue = new Issue();

		// Copies the server fields one to one. Read state, readDate, price, kind, manifest and the
		// buying flag are not set and keep their defaults of false or null.
		issue.setAvailability(issueInfo.getAvailability());
		issue.setAcquired(issueInfo.isAcquired());
		issue.setInLibrary(issueInfo.isInLibrary());
		issue.setAcquirableViaSubscription(issueInfo.isAcquirableViaSubscription());

		issue.setDescription(issueInfo.getDescription());
		issue.setId(issueInfo.getId());
		issue.setName(issueInfo.getName());
		issue.setPublicationDate(issueInfo.getPublicationDate());
		issue.setTest(issueInfo.isTest());
		// Links the caller's Title, whose id ORMLite stores as the foreign key when this issue is
		// saved.
		issue.setTitle(title);
		issue.setNumber(issueInfo.getNumber());
		issue.setType(issueInfo.getType());
		issue.setSku(issueInfo.getSku());
		issue.setVersion(issueInfo.getVersion());

		// Metadata is stored as JSON text; a null map becomes the text null, which getMetaDatas
		// later turns into an empty map.
		issue.setMetaData(gson.toJson(issueInfo.getMetadata()));

		issue.setCoverId(issueInfo.getCoverId());
		// Each id list is stored as a JSON array. For example, the list a, b becomes ["a","b"],
		// which getCoverIds later hands to JSONUtils.createListFromJsonArray.
		issue.setCoverIds(gson.toJson(issueInfo.getCoverIds()));
		issue.setPreviewId(issueInfo.getPreviewId());
		issue.setPreviewIds(gson.toJson(issueInfo.getPreviewIds()));
		issue.setThumbnailId(issueInfo.getThumbnailId());
		issue.setThumbnailIds(gson.toJson(issueInfo.getThumbnailIds()));
		issue.setSummaryId(issueInfo.getSummaryId());
		issue.setSummaryIds(gson.toJson(issueInfo.getSummaryIds()));

		return issue;
	}
}
