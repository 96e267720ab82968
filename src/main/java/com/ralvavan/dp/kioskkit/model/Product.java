package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ORMLite maps this class to the "Product" table. A product of Subscription kind is a family: the
 * products whose subscription family it is are its subscriptions.
 */
@DatabaseTable(tableName = Product.DB_TABLE_NAME)
public class Product implements Comparable<Product>
{

	public static final String DB_TABLE_NAME = "Product";

	public static final String ID_FIELD_NAME = "id";
	public static final String SKU_FIELD_NAME = "sku";
	public static final String PRICE_FIELD_NAME = "price";
	public static final String LABEL_FIELD_NAME = "label";
	public static final String KIND_FIELD_NAME = "kind";
	public static final String SUBSCRIPTION_INTERVAL_FIELD_NAME = "subscriptionInterval";
	public static final String TYPE_OF_ISSUE_FIELD_NAME = "typeOfIssue";
	public static final String IS_SUBSCRIBED_FIELD_NAME = "isSubscribed";
	public static final String TITLE_FIELD_NAME = "title";
	public static final String SUBSCRIPTION_FAMILY_FIELD_NAME = "subscriptionFamily";
	public static final String SUBSCRIPTIONS_FIELD_NAME = "subscriptions";

	/**
	 * Products whose id starts with this prefix are made locally, and deleted at each title sync.
	 */
	private static final String AUTO_ID_PREFIX = "auto";

	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private String _id;

	@DatabaseField(columnName = SKU_FIELD_NAME)
	private String _sku;

	@DatabaseField(columnName = PRICE_FIELD_NAME)
	private String _price;

	@DatabaseField(columnName = LABEL_FIELD_NAME)
	private String _label;

	/**
	 * The ProductKind code, as text.
	 */
	@DatabaseField(columnName = KIND_FIELD_NAME)
	private String _kind;

	@DatabaseField(columnName = SUBSCRIPTION_INTERVAL_FIELD_NAME)
	private String _subscriptionInterval;

	@DatabaseField(columnName = TYPE_OF_ISSUE_FIELD_NAME)
	private String _typeOfIssue;

	@DatabaseField(columnName = IS_SUBSCRIBED_FIELD_NAME)
	private boolean _isSubscribed;

	@DatabaseField(columnName = TITLE_FIELD_NAME, foreign = true)
	private Title _title;

	@DatabaseField(columnName = SUBSCRIPTION_FAMILY_FIELD_NAME, foreign = true)
	private Product _subscriptionFamily;

	@ForeignCollectionField(eager = false, columnName = SUBSCRIPTIONS_FIELD_NAME)
	private ForeignCollection<Product> _subscriptions;

	public Product()
	{
		super();
	}

	public String getId()
	{
		return _id;
	}

	public void setId(String id)
	{
		_id = id;
	}

	public String getSku()
	{
		return _sku;
	}

	public String getPrice()
	{
		return _price;
	}

	public void setPrice(String price)
	{
		_price = price;
	}

	public String getLabel()
	{
		return _label;
	}

	public void setLabel(String label)
	{
		_label = label;
	}

	/**
	 * @return the kind whose code is stored, or null
	 */
	public ConnectionGlobals.ProductKind getKind()
	{
		return ConnectionGlobals.ProductKind.getProductKind(_kind);
	}

	public void setKind(ConnectionGlobals.ProductKind kind)
	{
		_kind = kind == null ? null : kind.getProductKind();
	}

	public String getSubscriptionInterval()
	{
		return _subscriptionInterval;
	}

	public String getTypeOfIssue()
	{
		return _typeOfIssue;
	}

	public boolean isSubscribed()
	{
		return _isSubscribed;
	}

	public void setSubscribed(boolean isSubscribed)
	{
		_isSubscribed = isSubscribed;
	}

	public Title getTitle()
	{
		return _title;
	}

	public void setTitle(Title title)
	{
		_title = title;
	}

	public void setSubscriptionFamily(Product subscriptionFamily)
	{
		_subscriptionFamily = subscriptionFamily;
	}

	/**
	 * @return a new list of the stored products of this family, empty when there are none
	 */
	public List<Product> getSubscriptions()
	{
		List<Product> subscriptions = new ArrayList<Product>();
		if (_subscriptions != null)
		{
			subscriptions.addAll(_subscriptions);
		}
		return subscriptions;
	}

	/**
	 * @return a new unique id for a product made locally
	 */
	public static String getAutoId()
	{
		return AUTO_ID_PREFIX + UUID.randomUUID().toString();
	}

	/**
	 * Builds an unsaved Product from server data, for the given title (which may be null).
	 */
	public static Product getProductFromProductInfo(ProductInfo productInfo, Title title)
	{
		Product product = new Product();
		product._id = productInfo.getProductId();
		product._sku = productInfo.getSku();
		product._price = productInfo.getPrice();
		product._label = productInfo.getLabel();
		product.setKind(productInfo.getKind());
		product._subscriptionInterval = productInfo.getSubscriptionInterval();
		product._typeOfIssue = productInfo.getTypeOfIssue();
		product._title = title;
		return product;
	}

	/**
	 * Families are shown in the order of their labels.
	 */
	@Override
	public int compareTo(Product another)
	{
		return String.valueOf(_label).compareTo(String.valueOf(another._label));
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Product) && (_id == null ? ((Product) o)._id == null : _id.equals(((Product) o)._id));
	}

	@Override
	public int hashCode()
	{
		return _id == null ? 0 : _id.hashCode();
	}
}
