package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Facade over the connection helper, the local issue, title and product stores and the
 * featured-item preference cache. Remote calls go through executeDPConnectionTask; search results
 * reach the registered listener lists.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

	/**
	 * Only used as the prefix of a SharedPreferences key, not as a folder. The field is public and
	 * not final, so changing it at runtime hides every entry already cached under the old prefix.
	 */
	public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured";

	private Date _issueRequestDate;

	/**
	 * The type of the current issue request
	 */
	private ControllerIssueRequestType _issueRequest;

	private KioskKitDataController _dataController;

	private ConnectionHelper _connectionHelper;

	private ConnectionErrorFactory _connectionErrorFactory;

	private Context _context;

	private List<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;

	private List<KioskKitSearchIssuesListener> _kioskKitSearchIssuesListeners;

	private PushManager _pushManager;

	/**
	 * Adding an IpushNotificationListenerCreator
	 * @param pushNotificationListenerCreator
	 * @return true if the creator was added
	 */
	public boolean addPushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator){
		boolean isListenerAdded = false;
		// Registration goes through the static PushListenersManager, but only when a push manager
		// exists; otherwise false is returned and nothing is registered.
		if(_pushManager != null){
			PushListenersManager.addPushNotificationListenerCreator(_context, pushNotificationListenerCreator);
			isListenerAdded = true;
		}
		
		return isListenerAdded;
	}
	
	/**
	 *  Removing an IpushNotificationListenerCreator
	 * @param pushNotificationListenerCreator
	 * @return true if the creator was removed
	 */
	public boolean removePushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator){
		boolean isListenerRemoved = false;
		if(_pushManager != null){
			isListenerRemoved = PushListenersManager.removePushNotificationListenerCreator(_context, pushNotificationListenerCreator);
		}
		
		return isListenerRemoved;
	}
	
	
	
	public void requestFeaturedItemsForKey(final String key, final String locale) {
		Runnable task = new Runnable() {

			@Override
			public void run() {

				// A null or empty key or locale makes the task do nothing, and no listener is ever
				// called.
				if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(locale)) {

					_connectionHelper.getFeaturedItemsWithKey(key, locale, new OnConnectionHelperFeaturedItemsListener() {

						@Override
						public void onGetFeaturedItems(List<FeaturedItem> result, ConnectionError error) {

							// The cache is only overwritten by a successful, non-empty result, so
							// an empty answer keeps the previous items. Listeners are notified
							// either way, with the raw result and error.
							if (error.getType() == ConnectionError.ConnectionErrorType.NoError && result.size() > 0) {
								saveFeaturedItems(key, locale, result);
							}

							for (KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener : _kioskKitFeaturedItemsListeners) {
								kioskKitFeaturedItemsListener.onFeaturedItemsRetrieved(result, key, locale, error);
							}
						}
					});
				}
			}
		};
		executeDPConnectionTask(task);
	}

	public void requestFeaturedItems(final String key, final String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// As with requestFeaturedItemsForKey, an empty key or locale means the given
				// listener is never called.
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(locale)) {
					_connectionHelper.getFeaturedItemsWithKey(key, locale, onConnectionHelperFeaturedItemsListener);
				}
			}
		};
		executeDPConnectionTask(task);
	}

	public void saveFeaturedItems(String key, String locale, List<FeaturedItem> featuredItems) {
		Gson gson = new Gson();
		String featuredItemsString = gson.toJson(featuredItems);
		// Builds the preference key, e.g. key "home" and locale "en" are stored under
		// "featured-home_en". getFeaturedItemsForKey must build the same key.
		String featuredItemsName = key + "_" + locale;

		SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, featuredItemsString);
        // commit writes synchronously, so a following read sees the new value.
        editor.commit();

	}

	public List<FeaturedItem> getFeaturedItemsForKey(String key, String locale) {
		List<FeaturedItem> featuredItems = new ArrayList<FeaturedItem>();
		String featuredItemsName = key + "_" + locale;

		SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
		String featuredItemsString = prefs.getString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, null);

		// With nothing stored, an empty list is returned, never null.
		if (!StringUtils.isNullOrEmpty(featuredItemsString)) {
			Gson gson = new Gson();
			featuredItems = gson.fromJson(featuredItemsString, new TypeToken<List<FeaturedItem>>() {
			}.getType());
		}
		return featuredItems;
	}

	/**
	 * Request for issues for a simple searchTerm.<br>
	 * If the phone is connected to the internet, it will give results according to server request<br>
	 * If the phone is offline, it will perform a local search
	 * 
	 * @param searchTerm
	 *            the search term
	 */
	public void requestIssuesWithSearchTerm(final String searchTerm) {
		if (!StringUtils.isNullOrEmpty(searchTerm)) {
			if (Internet.checkInternetConnection(_context)) {
				Runnable task = new Runnable() {

					@Override
					public void run() {
						_connectionHelper.searchIssuesWithTerm(searchTerm, new SearchIssuesListener() {

							@Override
							public void onSearchIssuesFinished(final List<IssueInfo> searchIssuesInfo, final ConnectionError error) {
								if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
									// Save issues result locally
									BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

										ArrayList<Issue> issuesToSave;

										/**
										 * {@inheritDoc}
										 */
										@Override
										protected Void doInBackground(Void... params) {
											issuesToSave = new ArrayList<Issue>();
											HashMap<String, Title> titles = titleListToHashmap(getTitles());

											Gson gson = new Gson();

											Set<String> skus = new HashSet<String>();

											for (IssueInfo issueInfo : searchIssuesInfo) {

												// Issues whose title bundle id has no locally stored
												// title are dropped. They are neither saved nor
												// passed to the listeners.
												Title title = titles.get(issueInfo.getTitleBundleId());
												if (title != null) {
													Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
													if (issue != null) {
														issuesToSave.add(issue);

														if (issue != null && !StringUtils.isNullOrEmpty(issue.getSku())) {
															skus.add(issue.getSku());
														}
													}
												}
											}

											if (!issuesToSave.isEmpty()) {
												saveIssues(issuesToSave);
											}

											// Runs even when no sku was collected, so the product
											// controller receives an empty set.
											KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);

											return null;
										}

										/**
										 * {@inheritDoc}
										 */
										@Override
										protected void onPostExecute(Void result) {
											super.onPostExecute(result);
											// While the last period request was a month or year
											// update, successful search results are saved but
											// listeners are not told. updateIssuesFor... calls set
											// this state.
											switch (_issueRequest) {
											case ControllerIssueRequestMonth:
											case ControllerIssueRequestYear:
												break;

											default:
												for (KioskKitSearchIssuesListener listener : _kioskKitSearchIssuesListeners) {
													listener.onIssuesWithSearchTermRetrieved(issuesToSave, searchTerm, error);
												}
												break;
											}
										}
									};

									saveIssueAsyncTask.submit();
								}
								else {
									for (KioskKitSearchIssuesListener listener : _kioskKitSearchIssuesListeners) {
										// On a server error listeners get a null list, not an
										// empty one.
										listener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
									}
								}
							}
						});
					}
				};

				executeDPConnectionTask(task);
			}
			else {
				BaseAsyncTask<Void, Void, Void> searchAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

					List<Issue> searchIssues;

					/**
					 * {@inheritDoc}
					 */
					@Override
					protected Void doInBackground(Void... params) {

						searchIssues = new ArrayList<Issue>();
						searchIssues.addAll(performLocalSearchWithTerm(searchTerm));
						return null;
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						for (KioskKitSearchIssuesListener listener : _kioskKitSearchIssuesListeners) {
							// Offline results are always reported with a NoError error built by
							// the factory.
							listener.onIssuesWithSearchTermRetrieved(searchIssues, searchTerm, _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError));
						}
					}
				};

				searchAsyncTask.submit();
			}
		}
	}

	/**
	 * Make a search locally
	 * 
	 * @param searchTerm
	 *            the search term
	 * @return the list of issues results
	 */
	public List<Issue> performLocalSearchWithTerm(String searchTerm) {
		List<Issue> searchIssues = new ArrayList<Issue>();

		// TokenizeString to process
		StringTokenizer tokens = new StringTokenizer(searchTerm, " ");
		List<String> stringArray = new ArrayList<String>();

		// Add all tokens in strings
		while (tokens.hasMoreElements()) {
			String resultString = tokens.nextElement().toString();

			// Don't add if string is not valid
			if (!StringUtils.isNullOrEmpty(resultString)) {
				stringArray.add(resultString);
			}
		}

		List<Issue> searchableIssues = getAllIssues();

		// Loop all issue to make a search
		for (Issue issue : searchableIssues) {

			// Every token must match the issue. If there are no tokens, found stays true and every
			// issue is returned. For example, a term of three spaces passes the emptiness check of
			// the caller but yields no tokens, so the whole catalog comes back.
			boolean found = true;

			// For each sub entry of the search term
			for (String string : stringArray) {

				// Need all sub string to be found
				if (!resultIssue(issue, string) && !searchIssues.contains(issue)) {
					found = false;
				}
			}

			if (found) {
				searchIssues.add(issue);
			}
		}

		return searchIssues;
	}

	/**
	 * Test method to check if the search is a valid
	 * 
	 * @param issue
	 *            the issue to test
	 * @param searchTerm
	 *            the value to test
	 * @return True if issue is valid
	 */
	private boolean resultIssue(Issue issue, String searchTerm) {
		// Matching is a case-insensitive substring test in the device's default locale, against
		// the name, then the description, then list-valued metadata.
		String searchLowercaseString = searchTerm.toLowerCase(Locale.getDefault());

		// Search for issue name
		String issueName = issue.getName().toLowerCase(Locale.getDefault());
		if (!StringUtils.isNullOrEmpty(issueName) && issueName.contains(searchLowercaseString)) {
			return true;
		}

		// Search for issue description
		String issueDesc = issue.getDescription().toLowerCase(Locale.getDefault());
		if (!StringUtils.isNullOrEmpty(issueDesc) && issueDesc.contains(searchLowercaseString)) {
			return true;
		}

		// Test issue metadatas to find occurrence in their string values
		HashMap<String, Object> metadatas = issue.getMetaDatas();
		if (metadatas != null && metadatas.size() > 0) {

			Set<String> metadatasKeys = metadatas.keySet();
			for (String key : metadatasKeys) {

				// Only metadata values that are ArrayLists are searched, and within them only
				// String elements. Plain string metadata values are never matched.
				if (metadatas.get(key) instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<Object> valuesMetadata = (ArrayList<Object>) metadatas.get(key);
					if (valuesMetadata != null && valuesMetadata.size() > 0) {
						for (Object object : valuesMetadata) {
							if (object instanceof String) {
								String metadataString = (String) object;

								if (!StringUtils.isNullOrEmpty(metadataString) && metadataString.toLowerCase(Locale.getDefault()).contains(searchLowercaseString)) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	public void requestUseVoucher(final String voucherCode, final KioskKitVoucherListener kioskKitVoucherListener) {
		_connectionHelper.useVouncherCode(voucherCode, new VoucherListener() {

			@Override
			public void onVoucherFinished(String voucher, ConnectionError error) {

				// Without a listener the voucher result is discarded. Unlike the other requests,
				// this one calls the helper directly instead of through executeDPConnectionTask.
				if (kioskKitVoucherListener != null) {
					if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
						kioskKitVoucherListener.onUseVoucherCompleted(voucherCode);
					}
					else {
						kioskKitVoucherListener.onUseVoucherFailed(voucherCode, error);
					}
				}
			}
		});
	}

	public Date getFirstDate() {
		Date date = null;

		// Ascending by publication date, so the first element is the earliest ready-for-sale
		// issue.
		List<Issue> firstIssueArray = getIssues(-1L, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", true);

		if (firstIssueArray != null && firstIssueArray.size() >= 1) {
			Issue issue = firstIssueArray.get(0);

			date = issue.getPublicationDate();
		}

		return date;
	}

	public Issue getLastIssue() {
		// Descending by publication date, so the first element is the most recent ready-for-sale
		// issue.
		List<Issue> lastIssueArray = getIssues(-1L, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", false);

		return lastIssueArray != null && lastIssueArray.size() >= 1 ? lastIssueArray.get(0) : null;
	}

	public List<Issue> getAllIssues() {
		return getIssues(-1);
	}

	public List<Issue> getIssues(int limit) {
		return getIssues(limit, null);
	}

	public List<Issue> getIssues(int limit, HashMap<String, Object> equalCond) {
		return getIssues(limit, equalCond, ConnectionGlobals.IssueAvailability.All);
	}

	public List<Issue> getIssues(int limit, HashMap<String, Object> equalCond, ConnectionGlobals.IssueAvailability availability) {
		return getIssues(limit, equalCond, availability, "publicationDate", false);
	}

	public List<Issue> getIssues(long limit, HashMap<String, Object> equalCond, ConnectionGlobals.IssueAvailability availability, String orderByColumnName, boolean ascending) {

		if (equalCond == null) {
			equalCond = new HashMap<String, Object>();
		}

		// ReadyForSale filters available = true, any other value except All filters available =
		// false, and All or null adds no filter. The "available" entry is written into the
		// caller's map.
		if (availability != null && availability != ConnectionGlobals.IssueAvailability.All) {
			if (availability == ConnectionGlobals.IssueAvailability.ReadyForSale) {
				equalCond.put("available", true);
			}
			else {
				equalCond.put("available", false);
			}
		}

		return _dataController.getIssueDao().query(equalCond, orderByColumnName, ascending, Long.valueOf(limit));
	}

	public List<Issue> getPurchasedIssues() {

		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("acquired", true);

		return getIssues(-1L, equalCond, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
	}

	public List<Issue> getInLibraryIssues() {

		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("inLibrary", true);
		equalCond.put("acquired", true);

		return getIssues(-1L, equalCond, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
	}

	public long numberOfinLibraryIssues() {

		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("acquired", true);
		equalCond.put("inLibrary", true);

		// Uses the same conditions as getInLibraryIssues; keep both in step so the count matches
		// the list.
		return _dataController.getIssueDao().countQuery(equalCond, null);
	}

	public List<Issue> getIssuesBetweenDates(Date fromDate, Date toDate) {
		return _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate, "publicationDate", true, -1L);
	}

	public void updateIssuesForMonthInDate(Date date) {
		_issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;

		// Stored in a field so the titles callback uses the most recently requested date, even if
		// another request came in meanwhile.
		_issueRequestDate = date;

		updateIssueInDate(_issueRequestDate, Calendar.MONTH);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				// The period update runs once with local data and again after the titles have been
				// fetched, whatever the fetch error.
				_connectionHelper.getAllTitles(new AllTitlesListener() {

					@Override
					public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
						updateIssueInDate(_issueRequestDate, Calendar.MONTH);
					}
				});
			}
		};

		executeDPConnectionTask(task);
	}

	public void updateIssuesForYearInDate(Date date) {
		// Setting the request type also mutes search listener notifications until it changes.
		_issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;

		_issueRequestDate = date;

		updateIssueInDate(date, Calendar.YEAR);
	}

	/**
	 * Currently does nothing.
	 * 
	 * @param date
	 *            the date of the period
	 * @param timeInterval
	 *            the calendar interval type
	 */
	private void updateIssueInDate(Date date, int timeInterval) {
	}

	/**
	 * Retrieves all the titles available in the database.
	 * 
	 * @return the list of titles
	 */
	public List<Title> getTitles() {
		return _dataController.getTitleDao().fetchAll();
	}

	/**
	 * Retrieves all the titles available in the database sort by name.
	 * 
	 * @param ascending
	 *            Type of order
	 * @return the list of titles that results of the request
	 */
	public List<Title> getTitlesSortedByName(boolean ascending) {
		return getTitlesWithConditions(null, ascending);
	}

	/**
	 * Retrieves the titles matching the conditions, sorted by name.
	 * 
	 * @param equalCond
	 *            the condition to use as filter to ask the title list.
	 * @param ascending
	 *            Type of order
	 * @return the list of titles that results of the request
	 */
	public List<Title> getTitlesWithConditions(HashMap<String, Object> equalCond, boolean ascending) {

		// A null filter becomes an empty map, which returns all titles sorted by name.
		if (equalCond == null) {
			equalCond = new HashMap<String, Object>();
		}

		return _dataController.getTitleDao().query(equalCond, "name", ascending, Long.valueOf(-1L));
	}

	/**
	 * Retrieves an issue with its identifier.
	 * 
	 * @param issueId
	 *            the issue id
	 * @return the issue, or null if none is found
	 */
	public Issue getIssue(String issueId) {

		Issue issue = null;

		// Null or empty ids return null without querying. If several rows match, only the first is
		// returned.
		if (issueId != null && issueId.length() > 0) {
			List<Issue> issues = _dataController.getIssueDao().queryEqual("id", issueId);
			if (issues.size() > 0) {
				issue = issues.get(0);
			}
		}

		return issue;
	}

	/**
	 * Retrieves the issues of a title.
	 * 
	 * @param titleId
	 *            the title id
	 * @return the list of issues for a title
	 */
	public List<Issue> getIssueForTitleWithId(String titleId) {

		List<Issue> issues = new ArrayList<Issue>();

		if (!StringUtils.isNullOrEmpty(titleId)) {
			List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
			// The title's issues are copied into a new list. An unknown or empty id gives an empty
			// list.
			if (titles.size() > 0 && titles.get(0).getIssues().size() > 0) {
				issues.addAll(titles.get(0).getIssues());
			}
		}

		return issues;
	}

	/**
	 * Retrieves a title with an identifier.
	 * 
	 * @param titleId
	 *            the tittle id
	 * @return a title
	 */
	public Title getTitleWithId(String titleId) {

		Title title = null;

		if (titleId != null && titleId.length() > 0) {
			List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
			if (titles.size() > 0) {
				title = titles.get(0);
			}
		}

		return title;
	}

	/**
	 * Retrieves all products present locally.
	 * 
	 * @return the list of all local products
	 */
	public List<Product> getAllProducts() {
		return _dataController.getProductDao().fetchAll();
	}

	/**
	 * Retrieves a product with his identifier.
	 * 
	 * @param productId
	 *            The product id
	 * @return a product
	 */
	public Product getProductWithId(String productId) {

		Product product = null;

		if (productId != null && productId.length() > 0) {
			List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
			if (products.size() > 0) {
				product = products.get(0);
			}
		}

		return product;
	}

	/**
	 * Retrieves a product with his identifier sku.
	 * 
	 * @param sku
	 *            The product id sku
	 * @return a product
	 */
	public Product getProductWithSku(String sku) {

		Product product = null;

		if (sku != null && sku.length() > 0) {
			List<Product> products = _dataController.getProductDao().queryEqual("sku", sku);
			if (products.size() > 0) {
				product = products.get(0);
			}
		}

		return product;
	}

	/**
	 * Retrieves a issue with a identifier sku.
	 * 
	 * @param sku
	 *            The product id sku
	 * @return a issue
	 */
	public Issue getIssueWithSku(String sku) {

		Issue issue = null;

		if (sku != null && sku.length() > 0) {
			List<Issue> issues = _dataController.getIssueDao().queryEqual("sku", sku);
			if (issues.size() > 0) {
				issue = issues.get(0);
			}
		}

		return issue;
	}

	/**
	 * Retrieves an issue array with skus
	 * 
	 * @param skus
	 *            the set of skus
	 * @return a list of issue
	 */
	public List<Issue> getIssuesWithSkus(Set<String> skus) {

		List<Object> skusTmp = new ArrayList<Object>();
		for (String sku : skus) {
			// Null and empty skus are dropped before the query; results are sorted by sku,
			// descending.
			if (sku != null && sku.length() > 0) {
				skusTmp.add(sku);
			}
		}

		List<Issue> issues = _dataController.getIssueDao().query("sku", skusTmp, "sku", false, null);
		return issues;
	}

}
