/*
 * Persists a title as an ORMLite row in the Title table and links it to its issues and products
 * through lazy foreign collections. getTitleFromTitleInfo builds an unsaved instance from a
 * connection-layer TitleInfo and stores its metadata as Gson JSON text, which getMetaDatas decodes
 * and caches on first use. The collection getters copy the database-backed rows into plain lists
 * and close the underlying iterators themselves, so callers get lists that no longer depend on the
 * database.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.Gson;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = Title.DB_TABLE_NAME)
public final class Title implements Serializable
{

	public static final String DB_TABLE_NAME = "Title";

	public static final String ID_FIELD_NAME = "id";
	public static final String NAME_FIELD_NAME = "name";
	public static final String DESCRIPTION_FIELD_NAME = "description";
	public static final String TYPE_FIELD_NAME = "type";
	public static final String LANGUAGE_CODE_FIELD_NAME = "languageCode";
	public static final String PERIODICITY_FIELD_NAME = "periodicity";
	public static final String METADATA_FIELD_NAME = "metadata";
	public static final String CREATION_DATE_FIELD_NAME = "creationDate";
	public static final String ENABLE_FIELD_NAME = "enable";
	public static final String ISSUES_FIELD_NAME = "issues";
	public static final String PRODUCTS_FIELD_NAME = "products";


	private static final long serialVersionUID = 1L;
	public HashMap<String, Object> _metadatas;

	public Title()
	{
		super();
	}

	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private String id;

	@DatabaseField(columnName = NAME_FIELD_NAME)
	private String name;

	@DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
	private String description;

	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private String type;

	@DatabaseField(columnName = LANGUAGE_CODE_FIELD_NAME)
	private String languageCode;

	@DatabaseField(columnName = PERIODICITY_FIELD_NAME)
	private String periodicity;

	@DatabaseField(columnName = METADATA_FIELD_NAME)
	private String metadata;

	@DatabaseField(columnName = CREATION_DATE_FIELD_NAME, dataType = DataType.DATE_LONG)
	private Date creationDate;

	@DatabaseField(columnName = ENABLE_FIELD_NAME)
	private boolean enable;

	/**
	 * With eager = false, ORMLite queries the matching rows each time the collection is iterated
	 * instead of loading them with the title. The field stays null until ORMLite or setIssues
	 * assigns a collection; products below works the same way.
	 */
	@ForeignCollectionField(eager = false, columnName = ISSUES_FIELD_NAME)
	private ForeignCollection<Issue> issues;

	@ForeignCollectionField(eager = false, columnName = PRODUCTS_FIELD_NAME)
	private ForeignCollection<Product> products;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getLanguageCode()
	{
		return languageCode;
	}

	public void setLanguageCode(String languageCode)
	{
		this.languageCode = languageCode;
	}

	public String getPeriodicity()
	{
		return periodicity;
	}

	public void setPeriodicity(String periodicity)
	{
		this.periodicity = periodicity;
	}

	public String getMetaData()
	{
		return metadata;
	}

	public HashMap<String, Object> getMetaDatas()
	{
		if (_metadatas == null)
		{
			// The text null, which Gson produces for a null metadata object, gives an empty map
			// instead of being parsed.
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

	public void setMetaData(String metadata)
	{
		this.metadata = metadata;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public List<Issue> getIssues()
	{
		// Builds a fresh list on each call. addAll walks the lazy collection once, so the result
		// does not depend on the database, and it is empty when no collection is assigned.
		List<Issue> issueList = new ArrayList<Issue>();
		if (issues != null)
		{

			issueList.addAll(issues);
		}
		return issueList;
	}

	public void setIssues(ForeignCollection<Issue> issues)
	{
		this.issues = issues;
	}

	public Product getProductForIssue(Issue issue)
	{
		Product result = null;
		// With no assigned collection there is nothing to search, so the method returns null.
		if (products == null)
		{
			return result;
		}
		CloseableIterator<Product> productsCloseableIterator = products.closeableIterator();
		try
		{
			// Stops at the first product whose type of issue equals the issue's type. For example,
			// an issue of type t matches the first product with typeOfIssue t, and any later
			// matches are ignored. Products with a null type of issue are skipped.
			while (productsCloseableIterator.hasNext() && result == null)
			{
				Product testProduct = productsCloseableIterator.next();
				if (testProduct.getTypeOfIssue() != null && testProduct.getTypeOfIssue().equals(issue.getType()))
				{
					result = testProduct;

				}
			}
		}
		finally
		{
			try
			{
				// Closing in finally releases the database iterator even when iteration throws; a
				// failure to close is only printed.
				productsCloseableIterator.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	public ArrayList<Product> getProducts()
	{
		ArrayList<Product> productList = new ArrayList<Product>();
		if (products != null)
		{
			// The wrapped iterable can be closed explicitly, so its cursor is released once the
			// copy is done, even when the loop throws.
			CloseableWrappedIterable<Product> productsWrappedIterable = products.getWrappedIterable();
			try
			{
				for (Product item : productsWrappedIterable)
				{
					productList.add(item);
				}
			}
			finally
			{
				try
				{
					productsWrappedIterable.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return productList;
	}

	public void setProducts(ForeignCollection<Product> products)
	{
		this.products = products;
	}

	public static long getSerialversionuid()
	{
		return serialVersionUID;
	}

	public static Title getTitleFromTitleInfo(TitleInfo titleInfo)
	{
		Title title = new Title();

		title.setCreationDate(titleInfo.getCreationDate());
		title.setDescription(titleInfo.getDescription());
		title.setEnable(titleInfo.isEnable());
		title.setId(titleInfo.getId());
		title.setName(titleInfo.getName());
		title.setLanguageCode(titleInfo.getLanguageCode());
		title.setPeriodicity(titleInfo.getPeriodicity());
		// Each call creates a new Gson to turn the metadata into JSON text; a null map becomes the
		// text null. issues and products stay unassigned, so getIssues and getProducts return
		// empty lists until ORMLite loads the title.
		title.setMetaData(new Gson().toJson(titleInfo.getMetadata()));
		title.setType(titleInfo.getType());

		return title;
	}
}
