package com.google.android.apps.analytics;

/**
 * Stand-in for an e-commerce transaction of the old Google Analytics tracker.
 */
public class Transaction {

	private final String _text;

	private Transaction(String text) {
		_text = text;
	}

	@Override
	public String toString() {
		return _text;
	}

	public static class Builder {

		private final String _orderId;
		private final double _total;
		private String _storeName;

		public Builder(String orderId, double total) {
			_orderId = orderId;
			_total = total;
		}

		public Builder setStoreName(String storeName) {
			_storeName = storeName;
			return this;
		}

		public Transaction build() {
			return new Transaction(_orderId + "/" + _total + "/" + _storeName);
		}
	}
}
