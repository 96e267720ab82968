package com.google.android.apps.analytics;

/**
 * Stand-in for an e-commerce item of the old Google Analytics tracker.
 */
public class Item {

	private final String _text;

	private Item(String text) {
		_text = text;
	}

	@Override
	public String toString() {
		return _text;
	}

	public static class Builder {

		private final String _orderId;
		private final String _sku;
		private final double _price;
		private final long _count;
		private String _itemName;

		public Builder(String orderId, String sku, double price, long count) {
			_orderId = orderId;
			_sku = sku;
			_price = price;
			_count = count;
		}

		public Builder setItemName(String itemName) {
			_itemName = itemName;
			return this;
		}

		public Item build() {
			return new Item(_orderId + "/" + _sku + "/" + _price + "/" + _count + "/" + _itemName);
		}
	}
}
