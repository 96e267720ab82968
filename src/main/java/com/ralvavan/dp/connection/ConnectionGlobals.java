package com.ralvavan.dp.connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings and codes shared by the connection library and its callers.
 */
public final class ConnectionGlobals {

    /**
     * Market the application is published on, sent to the server as the device id: "2" for Google Play, "4" for Amazon.
     */
    public static String MARKET_TYPE_ID = "2";

    /**
     * True when the in-app store runs in sandbox mode.
     */
    public static boolean MARKET_INN_APP_SANDBOX_MODE = false;

    /**
     * Version of the connection protocol, sent with every request.
     */
    public static String DPCONNECTION_VERSION = "2.0";

    /**
     * Licences that unlock the application: one of them must be granted by the certificate, else the demo notice is shown.
     */
    public static List<String> APPLICATION_LICENCE_TYPE = new ArrayList<String>(Arrays.asList("DPKIOSK_FULL"));

    private ConnectionGlobals() {
    }

    public enum AFDPPortalType {
        AFDPPortalTypeAVE, AFDPPortalTypeQuark
    }

    public enum IssueImageType {
        AFDPConnectionIssueImageThumb, AFDPConnectionIssueImageMiniThumb, AFDPConnectionIssueImagePreview, AFDPConnectionIssueImageSummary
    }

    /**
     * Availability of an issue: the code is stored with the issue and sent by the server as a string, the filter code is sent with
     * the requests to filter the issues.
     */
    public enum IssueAvailability {
        All(-1), RemoveFromSale(0), ReadyForSale(1), SoldOut(2);

        private int _issueAvailability;

        IssueAvailability(int issueAvailability) {
            _issueAvailability = issueAvailability;
        }

        public int getIssueAvailability() {
            return _issueAvailability;
        }

        public int getFilterCode() {
            return _issueAvailability;
        }

        /**
         * @return the availability of the code, ReadyForSale when the code is unknown.
         */
        public static IssueAvailability getIssueAvailability(int issueAvailability) {
            for (IssueAvailability availability : values()) {
                if (availability._issueAvailability == issueAvailability) {
                    return availability;
                }
            }
            return ReadyForSale;
        }

        /**
         * @return the availability of the code sent by the server, ReadyForSale when it is missing or unknown.
         */
        public static IssueAvailability getIssueAvailability(String issueAvailability) {
            try {
                return getIssueAvailability(Integer.parseInt(issueAvailability.trim()));
            } catch (Exception e) {
                return ReadyForSale;
            }
        }
    }

    /**
     * Kind of a product: a single issue or a subscription. The code is the value stored with the product.
     */
    public enum ProductKind {
        Issue("issue"), Subscription("subscription");

        private String _productKind;

        ProductKind(String productKind) {
            _productKind = productKind;
        }

        public String getProductKind() {
            return _productKind;
        }

        /**
         * @return the kind of the code, null when it is unknown.
         */
        public static ProductKind getProductKind(String productKind) {
            for (ProductKind kind : values()) {
                if (kind._productKind.equalsIgnoreCase(productKind)) {
                    return kind;
                }
            }
            return null;
        }
    }
}
