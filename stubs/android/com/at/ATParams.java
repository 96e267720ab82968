package com.at;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the parameters of one AT Internet tag: it keeps them for ATTag.
 */
public class ATParams {

	public enum clicType {
		action, navigation, download, exit
	}

	private final Map<String, String> _params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		_params.put(key, value);
	}

	public void setPage(String page) {
		put("page", page);
	}

	public void setLevel2(String level2) {
		put("level2", level2);
	}

	public void setOrderId(String orderId) {
		put("orderId", orderId);
	}

	public void setCartId(String cartId) {
		put("cartId", cartId);
	}

	public void setStatus(String status) {
		put("status", status);
	}

	public void setPaymentMethod(String paymentMethod) {
		put("paymentMethod", paymentMethod);
	}

	public void setOrderPrice(String price) {
		put("orderPrice", price);
	}

	public void xt_click(String level2, String name, clicType type) {
		put("level2", level2);
		put("click", name);
		put("clicType", type.name());
	}

	public void xt_sendTag() {
		ATTag.queue(_params);
	}
}
