/*
 * Reads an XML certificate into a CertificateInfo tree: the portal, access settings and keys, plus
 * a list of application details, each holding its own list of licences. As a SAX handler, it keeps
 * boolean flags for the enclosing elements currently open. startElement clears a shared text
 * buffer and creates container objects, characters appends text to that buffer, and endElement
 * copies the buffered text into the object currently being built or attaches that object to its
 * parent. Callers run one of the parseDocument methods and then read getCertificateInfo.
 */
package com.ralvavan.dp.connection.parser;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class CertificateParser extends DefaultHandler {

    /**
     * Created once in the constructor, so every parse fills this same instance; parsing twice
     * appends application details to the same list.
     */
    private CertificateInfo _certificateInfo;

    /**
     * Objects under construction: each is created at its start tag, filled by its child end tags,
     * attached to its parent at its own end tag and then set to null.
     */
    private ApplicationDetailsInfo _currentApplicationDetailsInfo;
    private ApplicationLicenceInfo _currentApplicationLicenceInfo;

    // Markups
    private boolean _isRootParsing;
    private boolean _isAccessParsing;
    private boolean _isApplicationDetailsParsing;
    private boolean _isApplicationLicencesParsing;
    private boolean _isApplicationLicenceParsing;

    /**
     * Cleared at each tracked start and end tag, appended to by characters, and read at the
     * tracked end tag that closes a value.
     */
    private StringBuilder _currentValueBuilder;

    /**
     * Used only by the no-argument parseDocument.
     */
    private String _filePath;

    public CertificateParser(String xmlFilepath) {
        super();
        _filePath = xmlFilepath;
        _certificateInfo = new CertificateInfo();
        _currentValueBuilder = new StringBuilder();

        _isRootParsing = false;
        _isAccessParsing = false;
        _isApplicationDetailsParsing = false;
        _isApplicationLicencesParsing = false;
        _isApplicationLicenceParsing = false;
    }

    public CertificateInfo getCertificateInfo() {
        return _certificateInfo;
    }

    /**
     * The info types are inner classes, so outside code needs a parser instance to construct them,
     * and these factories supply one. The objects they return are new and are not linked to
     * getCertificateInfo.
     */
    public CertificateInfo createEmptyCertificateInfo() {
        return new CertificateInfo();
    }

    public ApplicationDetailsInfo createEmptyApplicationDetailsInfo() {
        return new ApplicationDetailsInfo();
    }

    public ApplicationLicenceInfo createEmptyApplicationLicenceInfo() {
        return new ApplicationLicenceInfo();
    }

    /**
     * Every string starts empty, so an element missing from the document reads as "" rather than
     * null.
     */
    public class CertificateInfo {
        private String _portal;
        private String _accessMode;
        private String _accessCoreUrl;
        private String _accessMediaUrl;
        private String _accessKyashuMediaUrl;
        private String _accessPortalUrl;
        private String _serverKey;
        private String _applicationKey;
        /**
         * One entry per applicationDetails element, in the order the elements close.
         */
        private List<ApplicationDetailsInfo> _applicationDetailInfo;

        public CertificateInfo() {
            _portal = "";
            _accessMode = "";
            _accessCoreUrl = "";
            _accessMediaUrl = "";
            _accessKyashuMediaUrl = "";
            _accessPortalUrl = "";
            _serverKey = "";
            _applicationKey = "";
            _applicationDetailInfo = new ArrayList<>();
        }

        public String getPortal() {
            return _portal;
        }

        public void setPortal(String portal) {
            this._portal = portal;
        }

        public String getAccessMode() {
            return _accessMode;
        }

        public void setAccessMode(String accessMode) {
            this._accessMode = accessMode;
        }

        public String getAccessCoreUrl() {
            return _accessCoreUrl;
        }

        public void setAccessMediaUrl(String accessMediaUrl) {
            this._accessMediaUrl = accessMediaUrl;
        }

        public void setKyashuMediaUrl(String accessKyashuMediaUrl) {
            this._accessKyashuMediaUrl = accessKyashuMediaUrl;
        }

        public String getAccessMediaUrl() {
            return _accessMediaUrl;
        }

        public String getKyashuMediaUrl() {
            return _accessKyashuMediaUrl;
        }

        public void setAccessCoreUrl(String accessCoreUrl) {
            this._accessCoreUrl = accessCoreUrl;
        }

        public String getAccessPortalUrl() {
            return _accessPortalUrl;
        }

        public void setAccessPortalUrl(String accessPortalUrl) {
            this._accessPortalUrl = accessPortalUrl;
        }

        public String getServerKey() {
            return _serverKey;
        }

        public void setServerKey(String serverKey) {
            this._serverKey = serverKey;
        }

        public String getApplicationKey() {
            return _applicationKey;
        }

        public void setApplicationKey(String applicationKey) {
            this._applicationKey = applicationKey;
        }

        public List<ApplicationDetailsInfo> getApplicationDetailInfo() {
            return _applicationDetailInfo;
        }

        /**
         * Appends without checking for duplicates, so repeated bundle ids produce repeated
         * entries.
         */
        public void addApplicationDetailInfo(ApplicationDetailsInfo applicationDetailInfo) {
            this._applicationDetailInfo.add(applicationDetailInfo);
        }

    }

    /**
     * Licences are added in the order their appLicense elements close.
     */
    public class ApplicationDetailsInfo {

        private String _bundleId;
        private String _name;
        private String _iconUrl;
        private List<ApplicationLicenceInfo> _applicationLicencesInfo;

        public ApplicationDetailsInfo() {
            _bundleId = "";
            _name = "";
            _iconUrl = "";
            _applicationLicencesInfo = new ArrayList<>();
        }

        public String getBundleId() {
            return _bundleId;
        }

        public void setBundleId(String bundleId) {
            this._bundleId = bundleId;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            this._name = name;
        }

        public String getIconUrl() {
            return _iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this._iconUrl = iconUrl;
        }

        public void addApplicationLicencesInfo(ApplicationLicenceInfo applicationLicencesInfo) {
            this._applicationLicencesInfo.add(applicationLicencesInfo);
        }

        public List<ApplicationLicenceInfo> getApplicationLicencesInfo() {
            return this._applicationLicencesInfo;
        }
    }

    /**
     * startDate holds the raw element text; it is not parsed as a date.
     */
    public class ApplicationLicenceInfo {
        private String _sku;
        private String _startDate;

        public ApplicationLicenceInfo() {
            _sku = "";
            _startDate = "";
        }

        public String getSku() {
            return _sku;
        }

        public void setSku(String sku) {
            this._sku = sku;
        }

        public String getStartDate() {
            return _startDate;
        }

        public void setStartDate(String startDate) {
            this._startDate = startDate;
        }

    }

    // SAX ---------------------------------------------------------------------

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Start tags only prepare state: they reset the buffer so the element's text starts clean,
        // raise the flags of container elements, and create new details or licence objects. Values
        // themselves are read in endElement.
        super.startElement(uri, localName, qName, attributes);

        // root must be open before any other element is recognised, and tags are matched by local
        // name only, whatever their namespace.
        if (localName.equals("root")) {
            _isRootParsing = true;
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("portal") && _isRootParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("access") && _isRootParsing) {
            _isAccessParsing = true;
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("mode") && _isRootParsing && _isAccessParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("coreUrl") && _isRootParsing && _isAccessParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("mediaUrl") && _isRootParsing && _isAccessParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("portalUrl") && _isRootParsing && _isAccessParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("serverKey") && _isRootParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("applicationKey") && _isRootParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("applicationDetails") && _isRootParsing) {
            // A fresh object for each applicationDetails element, so several such blocks become
            // separate entries.
            _isApplicationDetailsParsing = true;
            _currentApplicationDetailsInfo = new ApplicationDetailsInfo();
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("bundleId") && _isRootParsing && _isApplicationDetailsParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("name") && _isRootParsing && _isApplicationDetailsParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("iconUrl") && _isRootParsing && _isApplicationDetailsParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("appLicenses") && _isRootParsing && _isApplicationDetailsParsing) {
            _isApplicationLicencesParsing = true;
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("appLicense") && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing) {
            _isApplicationLicenceParsing = true;
            _currentApplicationLicenceInfo = new ApplicationLicenceInfo();
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("sku") && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing && _isApplicationLicenceParsing) {
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("startDate") && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing && _isApplicationLicenceParsing) {
            _currentValueBuilder.setLength(0);
        }

    }

    /**
     * Mirrors startElement under the same flag conditions. For a value tag it passes the buffered
     * text to the matching setter; for a container it lowers the flag or attaches the finished
     * object, then clears the buffer. For example, portal text abc inside root sets the portal to
     * "abc".
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Lowering the root flag makes any later elements be ignored.
        if (localName.equals("root")) {
            _isRootParsing = false;
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("portal") && _isRootParsing) {
            _certificateInfo.setPortal(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("access") && _isRootParsing) {
            _isAccessParsing = false;
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("mode") && _isRootParsing && _isAccessParsing) {
            _certificateInfo.setAccessMode(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("coreUrl") && _isRootParsing && _isAccessParsing) {
            _certificateInfo.setAccessCoreUrl(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("mediaUrl") && _isRootParsing && _isAccessParsing) {
            _certificateInfo.setAccessMediaUrl(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("portalUrl") && _isRootParsing && _isAccessParsing) {
            _certificateInfo.setAccessPortalUrl(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("serverKey") && _isRootParsing) {
            _certificateInfo.setServerKey(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("applicationKey") && _isRootParsing) {
            _certificateInfo.setApplicationKey(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("applicationDetails") && _isRootParsing) {
            // The finished details object is attached and the reference dropped; the next
            // applicationDetails start creates a new one.
            _isApplicationDetailsParsing = false;
            _certificateInfo.addApplicationDetailInfo(_currentApplicationDetailsInfo);
            _currentApplicationDetailsInfo = null;
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("bundleId") && _isRootParsing && _isApplicationDetailsParsing) {
            _currentApplicationDetailsInfo.setBundleId(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("name") && _isRootParsing && _isApplicationDetailsParsing) {
            _currentApplicationDetailsInfo.setName(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("iconUrl") && _isRootParsing && _isApplicationDetailsParsing) {
            _currentApplicationDetailsInfo.setIconUrl(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("appLicenses") && _isRootParsing && _isApplicationDetailsParsing) {
            _isApplicationLicencesParsing = false;
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("appLicense") && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing) {
            // The licence is attached to the open details object, which is itself attached later
            // at its own end tag.
            _isApplicationLicenceParsing = false;
            _currentApplicationDetailsInfo.addApplicationLicencesInfo(_currentApplicationLicenceInfo);
            _currentApplicationLicenceInfo = null;
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("sku") && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing && _isApplicationLicenceParsing) {
            _currentApplicationLicenceInfo.setSku(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        } else if (localName.equals("startDate") && _isRootParsing && _isApplicationDetailsParsing && _isApplicationLicencesParsing && _isApplicationLicenceParsing) {
            _currentApplicationLicenceInfo.setStartDate(_currentValueBuilder.toString());
            _currentValueBuilder.setLength(0);
        }

    }

    /**
     * SAX may deliver one text node in several chunks, so text is appended rather than assigned.
     * Text is not trimmed, so spaces inside a value tag are kept. Whitespace between tags also
     * lands in the buffer, but the next tracked tag clears it.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        _currentValueBuilder.append(ch, start, length);
    }

    // Parser method ---------------------------------------------------------------------

    public void parseDocument() {

        // Opens the stored path and parses it. If the file is missing, the error is only logged
        // and the certificate keeps its empty defaults.
        InputStream is;
        try {
            is = new FileInputStream(_filePath);
            parseDocument(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("CertificateParser", "FileNotFoundException :" + _filePath);
        }

    }

    /**
     * Builds a new namespace-aware parser on each call and feeds this handler. Failures are
     * logged, not thrown, so the caller gets no signal, and the certificate holds whatever values
     * were set before the error.
     */
    public void parseDocument(InputStream is) {

        // create a SAXParserFactory
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // the handler reads element names from localName, which only a namespace-aware parser fills
        saxParserFactory.setNamespaceAware(true);
        SAXParser saxParser;

        // do not resolve external entities; ignored where the parser lacks these features
        try {
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            Log.e("CertificateParser", "Parser feature error :" + e.getMessage());
        }

        try {
            // The handler passed is this object, so results accumulate in _certificateInfo instead
            // of being returned.
            saxParser = saxParserFactory.newSAXParser();
            saxParser.parse(is, this);
        } catch (Exception e) {
            Log.e("CertificateParser", "Parse error :" + e.getMessage());
            e.printStackTrace();
        }
    }

}
