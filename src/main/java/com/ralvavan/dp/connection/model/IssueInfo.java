/*
 * Builds one issue's record from a String-keyed map of loosely typed values, casting each entry to
 * its expected type when the object is constructed. The publication time is converted from seconds
 * to a Date. A nested title map, when present, is turned into a TitleInfo. The resources map goes
 * to parseResources, which fills four pairs of image or document ids so that each single id and
 * its list agree. After construction the fields are read through getters, and availability is the
 * only field that can be replaced afterwards.
 */
package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IssueInfo {

    private String _id;
    private String _name;
    private String _description;
    private Date _publicationDate;
    private String _version;
    private String _type;
    private String _sku;
    private String _titleBundleId;
    private boolean _test;
    private boolean _acquired;
    private boolean _inLibrary;
    private boolean _acquirableViaSubscription;
    private List<String> _headlines;
    private String _number;
    /**
     * Only field with a setter, so it may differ from the value read from the map.
     */
    private IssueAvailability _availability;

    /**
     * Map containing metadata about the issue.
     */
    private Map<String, String> _metadata;

    /**
     * Each single id is paired with a list; parseResources derives whichever of the two is missing
     * from the other, and both default to empty, never null.
     */
    private String _coverId;
    private List<String> _coverIds;

    /**
     * Same pairing rule as the cover fields.
     */
    private String _thumbnailId;
    private List<String> _thumbnailIds;

    /**
     * Same pairing rule as the cover fields.
     */
    private String _summaryId;
    private List<String> _summaryIds;

    /**
     * Same pairing rule as the cover fields.
     */
    private String _previewId;
    private List<String> _previewIds;

    private TitleInfo _titleInfo;

    /**
     * Every entry must have the type its cast names, or the constructor fails with
     * ClassCastException; there is no partial result.
     */
    public IssueInfo(Map<String, Object> obVect) {
        _id = (String) obVect.get("id");
        _name = (String) obVect.get("name");
        _description = (String) obVect.get("description");

        // The value is read as whole seconds and multiplied by 1000 to give the milliseconds Date
        // expects, e.g. "1500000000" becomes 1500000000000; a missing or non-numeric value makes
        // Long.parseLong throw.
        long pDate = Long.parseLong((String) obVect.get("publicationDate"));
        _publicationDate = new Date(pDate * 1000);

        _version = (String) obVect.get("version");
        _type = (String) obVect.get("typeId");
        _sku = (String) obVect.get("sku");
        _titleBundleId = (String) obVect.get("titleBundleId");
        // The instanceof check leaves _titleInfo null when title is absent or not a map.
        if (obVect.get("title") instanceof Map) {
            _titleInfo = new TitleInfo((Map<String, Object>) obVect.get("title"));
        }
        _availability = IssueAvailability.getIssueAvailability((String) obVect.get("availability"));

        // These two entries must be present as Boolean values, because unboxing a missing one
        // throws NullPointerException.
        _test = (Boolean) obVect.get("test");
        _acquired = (Boolean) obVect.get("acquired");

        // The optional flags fall back to false when their key is absent.
        if (obVect.containsKey("inAppLibrary")) {
            _inLibrary = (Boolean) obVect.get("inAppLibrary");
        } else {
            _inLibrary = false;
        }

        if (obVect.containsKey("acquirableViaSubsciption")) {
            _acquirableViaSubscription = (Boolean) obVect.get("acquirableViaSubsciption");
        } else {
            _acquirableViaSubscription = false;
        }

        // These casts accept only an ArrayList or HashMap instance, or null when the key is
        // absent, and the getters later return these same objects.
        _headlines = (ArrayList<String>) obVect.get("headlines");
        _number = (String) obVect.get("number");
        _metadata = (HashMap<String, String>) obVect.get("metadata");

        // Defaults are set before resources are read, so a missing, non-map or empty resources
        // entry still leaves empty strings and empty lists rather than nulls.
        _coverId = "";
        _thumbnailId = "";
        _summaryId = "";
        _previewId = "";

        _coverIds = new ArrayList<>();
        _thumbnailIds = new ArrayList<>();
        _summaryIds = new ArrayList<>();
        _previewIds = new ArrayList<>();

        if (obVect.containsKey("resources")) {
            if (obVect.get("resources") instanceof Map) {
                parseResources((Map<String, Object>) obVect.get("resources"));
            }
        }
    }

    /**
     * Works in three passes over the four pairs: copy any given singles and lists, then fill an
     * empty single from its list's first element, then seed an empty list with its single. The
     * second pass must run before the third so that a list-only input is not turned into a
     * one-element list.
     */
    private void parseResources(Map<String, Object> resourcesInfo) {
        if (resourcesInfo != null && resourcesInfo.size() > 0) {

            // Values are converted with toString, so a numeric id such as 42 is stored as "42".
            if (resourcesInfo.containsKey("coverId") && resourcesInfo.get("coverId") != null) {
                _coverId = resourcesInfo.get("coverId").toString();
            }

            if (resourcesInfo.containsKey("thumbnailId") && resourcesInfo.get("thumbnailId") != null) {
                _thumbnailId = resourcesInfo.get("thumbnailId").toString();
            }

            if (resourcesInfo.containsKey("summaryId") && resourcesInfo.get("summaryId") != null) {
                _summaryId = resourcesInfo.get("summaryId").toString();
            }

            if (resourcesInfo.containsKey("previewId") && resourcesInfo.get("previewId") != null) {
                _previewId = resourcesInfo.get("previewId").toString();
            }

            // The list found in the map is stored as is, not copied, and its elements are not
            // checked to be strings.
            if (resourcesInfo.containsKey("coverIds") && resourcesInfo.get("coverIds") != null && resourcesInfo.get("coverIds") instanceof List) {
                _coverIds = (List<String>) resourcesInfo.get("coverIds");
            }

            if (resourcesInfo.containsKey("thumbnailIds") && resourcesInfo.get("thumbnailIds") != null && resourcesInfo.get("thumbnailIds") instanceof List) {
                _thumbnailIds = (List<String>) resourcesInfo.get("thumbnailIds");
            }

            if (resourcesInfo.containsKey("summaryIds") && resourcesInfo.get("summaryIds") != null && resourcesInfo.get("summaryIds") instanceof List) {
                _summaryIds = (List<String>) resourcesInfo.get("summaryIds");
            }

            if (resourcesInfo.containsKey("previewIds") && resourcesInfo.get("previewIds") != null && resourcesInfo.get("previewIds") instanceof List) {
                _previewIds = (List<String>) resourcesInfo.get("previewIds");
            }

            // Example: with no coverId and coverIds ["a","b"], _coverId becomes "a". An explicit
            // coverId is kept even when it differs from the list's first element.
            if (TextUtils.isEmpty(_coverId) && _coverIds.size() > 0) {
                _coverId = _coverIds.get(0);
            }

            if (TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() > 0) {
                _thumbnailId = _thumbnailIds.get(0);
            }

            if (TextUtils.isEmpty(_summaryId) && _summaryIds.size() > 0) {
                _summaryId = _summaryIds.get(0);
            }

            if (TextUtils.isEmpty(_previewId) && _previewIds.size() > 0) {
                _previewId = _previewIds.get(0);
            }

            // Example: with coverId "x" and no coverIds, the list becomes ["x"]. If an empty list
            // came from the map, "x" is added to that same list object.
            if (!TextUtils.isEmpty(_coverId) && _coverIds.size() == 0) {
                _coverIds.add(_coverId);
            }

            if (!TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() == 0) {
                _thumbnailIds.add(_thumbnailId);
            }

            if (!TextUtils.isEmpty(_summaryId) && _summaryIds.size() == 0) {
                _summaryIds.add(_summaryId);
            }

            if (!TextUtils.isEmpty(_previewId) && _previewIds.size() == 0) {
                _previewIds.add(_previewId);
            }

        }
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public Date getPublicationDate() {
        return _publicationDate;
    }

    public String getVersion() {
        return _version;
    }

    public String getType() {
        return _type;
    }

    public String getSku() {
        return _sku;
    }

    public String getTitleBundleId() {
        return _titleBundleId;
    }

    public TitleInfo getTitleInfo() {
        return _titleInfo;
    }

    /**
     * return a boolean which say if this product is a test product
     */
    public boolean isTest() {
        return _test;
    }

    /**
     * return a boolean which say if this product is acquired by you
     */
    public boolean isAcquired() {
        return _acquired;
    }

    /**
     * return a boolean which say if this product is added to your personal library
     */
    public boolean isInLibrary() {
        return _inLibrary;
    }

    /**
     * return a boolean which say if this product is acquirable via a subscription
     */
    public boolean isAcquirableViaSubscription() {
        return _acquirableViaSubscription;
    }

    /**
     * return the list of headlines for this product
     */
    public List<String> getHeadlines() {
        return _headlines;
    }

    public String getNumber() {
        return _number;
    }

    public Map<String, String> getMetadata() {
        return _metadata;
    }

    public IssueAvailability getAvailability() {
        return _availability;
    }

    /**
     * Replaces the availability parsed from the map.
     */
    public void setAvailability(IssueAvailability availability) {
        this._availability = availability;
    }

    public String getCoverId() {
        return _coverId;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it are seen by this object.
     */
    public List<String> getCoverIds() {
        return _coverIds;
    }

    public String getThumbnailId() {
        return _thumbnailId;
    }

    public List<String> getThumbnailIds() {
        return _thumbnailIds;
    }

    public String getSummaryId() {
        return _summaryId;
    }

    public List<String> getSummaryIds() {
        return _summaryIds;
    }

    public String getPreviewId() {
        return _previewId;
    }

    public List<String> getPreviewIds() {
        return _previewIds;
    }

    @Override
    public String toString() {
        // Debug summary. The titleInfoNull? flag reports only whether a title was parsed, and
        // metadatasNull? prints true for both null and empty metadata.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(_name);
        builder.append(", type:");
        builder.append(_type);
        builder.append(", sku:");
        builder.append(_sku);
        builder.append(", titleInfoNull?");
        builder.append(_titleInfo == null);
        builder.append(", aquired:");
        builder.append(_acquired);
        builder.append(", inLibrary:");
        builder.append(_inLibrary);
        builder.append(", metadatasNull?");
        builder.append(_metadata == null || _metadata.size() == 0);
        builder.append("]");

        return builder.toString();
    }
}
