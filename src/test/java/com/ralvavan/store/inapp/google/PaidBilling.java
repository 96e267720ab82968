package com.ralvavan.store.inapp.google;

/**
 * Test code alone: makes the billing stand-in's purchases paid, or unpaid again.
 */
public final class PaidBilling {

    private PaidBilling() {
    }

    public static void set(boolean isPaid) {
        GoogleInAppManager.sPaidForTests = isPaid;
    }
}
