package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Links the local database (through KioskKitDataController), the connection helper and the
 * InAppManager for titles, issues, products, purchases and transaction restores.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {
	
	/**
	 * The Android context.
	 */
	private Context _context;
	
	/**
	 * The data controller which gives access to the DAOs.
	 */
	private KioskKitDataController _dataController;
	
	/**
	 * The connection helper.
	 */
	private ConnectionHelper _connectionHelper;
	
	/**
	 * The connection factory which manages connection errors.
	 */
	private ConnectionErrorFactory _connectionErrorFactory;
	
	/**
	 * The application's InAppManager.
	 */
	private InAppManager _inAppManager;
	
	/**
	 * Gets the issues with the matching IDs.
	 * @param ids the IDs.
	 * @return the issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids){
		// Null and empty IDs are skipped, so they never reach the query.
		List<Object> idsTmp = new ArrayList<Object>();
		for (String s : ids) {
			
			if (s != null && s.length() > 0){
				
				idsTmp.add(s);
				
			}
			
		}
				
		// Ordered by publicationDate with ascending set to false, that is newest first.
		List<Issue> issues = _dataController.getIssueDao().query("id", 
				idsTmp, "publicationDate", false, null);

		return issues;
	}	
	
	
	
	/**
	 * Gets the issues with the matching IDs.
	 * @param ids the IDs.
	 * @param orderByWithColumnNameAndAscending the ordering, column name mapped to ascending.
	 * @return the issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids, HashMap<String, Boolean>orderByWithColumnNameAndAscending){
		List<Object> idsTmp = new ArrayList<Object>();
		for (String s : ids) {
			
			if (s != null && s.length() > 0){
				
				idsTmp.add(s);
				
			}
			
		}

		List<Issue> issues = _dataController.getIssueDao().query("id", 
				idsTmp, orderByWithColumnNameAndAscending, null);
			
		return issues;
	}

		
	/**
	 * Gets the product with the matching type of issue.
	 * @param typeOfIssue the type of the issue.
	 * @return the product, null if no product matched.
	 */
	public Product getProductWithTypeOfIssue(String typeOfIssue)
	{
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("typeOfIssue", typeOfIssue);
		// Limited to one row, taking the lowest ID when several products share the type.
		List<Product> products = _dataController.getProductDao().query(equalCond, "id", true, 1L);
		Product result = null;
		if (products != null && !products.isEmpty())
			result = products.get(0);
		return result;
	}
	
	/**
	 * Gets whether this kiosk has subscriptions.
	 * @return true if there are subscriptions, false if none.
	 */
	public boolean hasSubscriptions(){
		HashMap<String, Object> andEquals = new HashMap<String, Object>();
		andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
		HashMap<String, Object> andNotEquals = new HashMap<String, Object>();
		andNotEquals.put("subscriptionInterval", null);
		andNotEquals.put("subscriptionInterval", "unlimited");
		return _dataController.getProductDao().countQuery(andEquals, andNotEquals) > 0;		
	}

	/**
	 * Gets the subscriptions for this kiosk.
	 * @return the subscriptions.
	 */
	public List<Product> getSubscriptions() {
		HashMap<String, Object> andEquals = new HashMap<String, Object>();
		andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
		HashMap<String, Object> andNotEquals = new HashMap<String, Object>();
		andNotEquals.put("subscriptionInterval", null);
		andNotEquals.put("subscriptionInterval", "unlimited");
		return  _dataController.getProductDao().query(andEquals, andNotEquals, "id", true, -1L);
	}

	
	/**
	 * Gets the available subscriptions, that is to say the subscriptions which are buyable.
	 * @return the available subscriptions.
	 */
	public List<Product> getAvailableSubscriptions() {
		List<Product> subscriptions = getSubscriptions();
		if (subscriptions == null)
			subscriptions = new ArrayList<Product>();
		// Testers see every subscription. Other users only see those with a price, and
		// TextUtils.isEmpty treats both null and "" as missing.
		if (!isTester()) {
		    Iterator<Product> iterator = subscriptions.iterator();
		    while (iterator.hasNext()) {
		    	Product product = iterator.next();
                if (TextUtils.isEmpty(product.getPrice()))
	            	iterator.remove();
	        }
		}
		return subscriptions;
	}

	/**
	 * Gets whether the user is subscribed to the kiosk.
	 * @return true if the user is subscribed.
	 */
	public boolean isSubscribed(){
		HashMap<String, Object> andEquals = new HashMap<String, Object>();
		andEquals.put("isSubscribed", true);
		// True when any stored product is flagged as subscribed.
		return _dataController.getProductDao().countQuery(andEquals, null) > 0;
	}
	
	/**
	 * Gets the number of purchased issues by the user.
	 * @return The number of purchased issues.
	 */
	public long numberOfPurchasedIssues(){
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("acquired", true);
		return _dataController.getIssueDao().countQuery(equalCond, null);
	}

	/**
	 * Gets whether an issue is stored in the database.
	 * @param issueId The ID of the issue.
	 * @return True if the issue is in the database.
	 */
	public boolean isIssueInDatabase(String issueId){
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("id", issueId);
		return _dataController.getIssueDao().countQuery(equalCond, null) > 0;
	}

	
	/**
	 * Saves a title in the database.
	 */
	private void saveTitle(Title title){
		// Writes are serialized on _dataController, the same lock used by the issue and product
		// saves.
		synchronized (_dataController) {
			_dataController.getTitleDao().createOrUpdate(title);
		}
	}
	
	/**
	 * Saves a list of titles in the database.
	 */
	private void saveTitles(List<Title> titles){
		synchronized (_dataController) {
			_dataController.getTitleDao().createOrUpdate(titles);
		}
	}
	
	/**
	 * Saves the issue in the database, or deletes it if it is not acquired and no longer on sale.
	 * This method keeps the read date and the read state of the issue in the database.
	 * @param issue The issue to save.
	 */
	public void saveIssue(Issue issue){
		saveIssue(issue, true);
	}
	
	/**
	 * Saves the issue in the database, or deletes it if it is not acquired and no longer on sale.
	 * @param issue The issue to save.
	 * @param keepOldReadValues Specifies if the old read state and read date of the issue in the database should be kept and no overwritten.
	 */
	public void saveIssue(Issue issue, boolean keepOldReadValues){
		// An issue that is not acquired and is RemoveFromSale or SoldOut is deleted instead of
		// saved. Acquired issues are always saved whatever their availability.
		if (!issue.isAcquired() && (issue.getAvailability() == ConnectionGlobals.IssueAvailability.RemoveFromSale || issue.getAvailability() == ConnectionGlobals.IssueAvailability.SoldOut)){
			deleteIssue(issue);
		}
		else {
			// keep the stored read date and read state
			if (keepOldReadValues){
				// Read values come from the stored copy. The read date is copied only when the
				// stored one is non-null, so a new date survives if none was stored. The read flag
				// is always taken from the stored copy.
				Issue oldIssue = this.getIssue(issue.getId());
				if (oldIssue != null){
					if (oldIssue.getReadDate() != null)
						issue.setReadDate(oldIssue.getReadDate());
					issue.setRead(oldIssue.isRead());
				}
			}
			synchronized (_dataController) {
				_dataController.getIssueDao().createOrUpdate(issue);
			}
		}		
	}

	/**
	 * Saves a list of issues in the database; issues which are not acquired and no longer on sale are removed from the list and deleted.
	 * This method keeps the read date and the read state of the issues in the database.
	 * @param issues The issues to save.
	 */
	public void saveIssues(List<Issue> issues){
		saveIssues(issues, true);
	}
	
	/**
	 * Saves a list of issues in the database; issues which are not acquired and no longer on sale are removed from the list and deleted.
	 * @param issues The issues to save.
	 * @param keepOldReadValues Specifies if the old read state and read date of the issues in the database should be kept and no overwritten.
	 */
	public void saveIssues(List<Issue> issues, boolean keepOldReadValues){
		// Mutates the caller's list: deleted issues are removed from it, so the list must support
		// Iterator.remove().
		Iterator<Issue> iterator = issues.iterator();
		while (iterator.hasNext()){
			Issue issue = iterator.next();
			if (!issue.isAcquired() && (issue.getAvailability() == ConnectionGlobals.IssueAvailability.RemoveFromSale || issue.getAvailability() == ConnectionGlobals.IssueAvailability.SoldOut)){
				iterator.remove();
				deleteIssue(issue);
			}
		}
		// Read values are kept through a trigger on the batch write instead of a lookup per issue.
		// The trigger stays null when they are not kept.
		Trigger trigger = null;
		if (keepOldReadValues)
			trigger = new KeepOldReadValuesTrigger();
		synchronized (_dataController) {
			_dataController.getIssueDao().createOrUpdate(issues, trigger);
		}
	}
	
	/**
	 * Saves a product in the database.
	 * @param product The product to save.
	 */
	protected final void saveProduct(Product product) {
		// Only a subscription interval equal to "Unlimited" in exactly that case is skipped. A
		// null interval is saved.
		if (product.getSubscriptionInterval() == null || !product.getSubscriptionInterval().contentEquals("Unlimited")) {
			synchronized (_dataController) {
				_dataController.getProductDao().createOrUpdate(product);
			}
		}		
	}
	
	/**
	 * Compares the local titles with the given updated titles.
	 * Local titles found in the updated titles are updated, the others are deleted.
	 * @param newTitles the updated titles.
	 */
	private void clearDifferencesForTitles(List<TitleInfo> newTitles) {
		// Only titles already stored locally are updated or deleted here. Incoming titles with no
		// local counterpart are not added, and for duplicate IDs the last one wins.
		HashMap<String, TitleInfo> newTitlesMap = new HashMap<String, TitleInfo>();
		List<Title> currentTitles = getTitles();
		List<Title> titlesToDelete = new ArrayList<Title>();
		List<Title> titlesToSave = new ArrayList<Title>();
		for (TitleInfo t : newTitles) {
			newTitlesMap.put(t.getId(), t);
		}
		for (Title t : currentTitles) {
			if (newTitlesMap.containsKey(t.getId())) {
				titlesToSave.add(Title.getTitleFromTitleInfo(newTitlesMap.get(t.getId())));
			}
			else {
				titlesToDelete.add(t);
			}
		}
		if (!titlesToSave.isEmpty())
			saveTitles(titlesToSave);
		
		for (Title t : titlesToDelete) {
			deleteTitle(t);
		}
		
		Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
	}
	
	/**
	 * Deletes the current local issues of the title which are not given in the parameter.
	 * @param allIssues
	 * @param title
	 */
	private void clearDifferencesForIssues(List<IssueInfo> allIssues, Title title) {
		List<Issue> currentIssues = title.getIssues();
		for (Issue i : currentIssues) {
			final String id = i.getId();
			boolean found = false;
			// Matching is by ID only, and every incoming IssueInfo must have a non-null ID.
			for (IssueInfo ti : allIssues) {
				if (ti.getId().contentEquals(id))
					found = true;
			}
			if (!found)
				deleteIssue(i);
		}
	}
	
	/**
	 * Deletes the given title, its issues and its products in Dao.
	 * @param toRemove The title to delete.
	 * @return true if the operation was successful.
	 */
	private boolean deleteTitle(Title toRemove) {
		// True only if every deletion succeeded. The non-short-circuit &= still attempts every
		// deletion after a failure.
		boolean result = true;
		List<Issue> issuesToDelete = toRemove.getIssues();
		for (Issue i : issuesToDelete) {
			result &= deleteIssue(i);
		}
		
		List<Product> ProductsToDelete = toRemove.getProducts();
		for (Product p : ProductsToDelete) {
			result &= deleteProduct(p);
		}
		
		// The title row counts as deleted when at least one row is removed. Issues and products
		// require exactly one.
		result &= (_dataController.getTitleDao().delete("id", toRemove.getId()) > 0);

		return result;
	}
	
	/**
	 * Deletes the given issue in Dao.
	 * @param toRemove The issue to delete.
	 * @return true if the operation is successful.
	 */
	private boolean deleteIssue(Issue toRemove) {
		// True only when exactly one row was removed. Zero or several rows with that ID count as
		// failure.
		return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
	}
	
	/**
	 * Deletes the given issues in Dao.
	 * @param toRemove The issues to delete.
	 */
	public void deleteIssues(List<Issue> toRemove){
		for (Issue current : toRemove)
			_dataController.getIssueDao().delete("id", current.getId());
	}
	
	/**
	 * Deletes the product's subscriptions recursively before the product itself. A product with a
	 * null ID still has its subscriptions deleted, and its own row does not affect the result.
	 */
	private boolean deleteProduct(Product toRemove) {
		boolean result = true;
		
		List<Product> ProductsToDelete = toRemove.getSubscriptions();
		for (Product p : ProductsToDelete) {
			result &= deleteProduct(p);
		}
		
		if (toRemove.getId() != null)
			result &= 1 == _dataController.getProductDao().delete("id", toRemove.getId());
		
		return result;
	}
	
	public List<Product> getAllSubscribedProducts() {
		List<Product> products = _dataController.getProductDao().queryEqual("isSubscribed", true); 
		return products;
	}
	
	/**
	 * Removes every product whose ID starts with "auto" and returns the number of rows removed.
	 */
	private int deleteAutoProducts() {
		return _dataController.getProductDao().deleteBeginWith("id", "auto");
	}
	
	/**
	 * Indicates if it is possible to retrieve prices of store items.
	 * @return True if it is possible to retrieve prices.
	 */
	public boolean canRetrievePrices(){
		// False whenever no InAppManager is set.
		boolean canRetrievePrices = false;
		if (_inAppManager != null)
			canRetrievePrices = _inAppManager.isItemDataSupported();
		return canRetrievePrices;
	}
	
	/**
	 * Indicates if it is possible to restore the In/App transactions.
	 * @return True if it is possible to restore the In/App transactions.
	 */
	public boolean canRestoreInAppTransactions(){
		// False whenever no InAppManager is set.
		boolean canRestoreInAppTransactions = false;
		if (_inAppManager != null)
			canRestoreInAppTransactions =  _inAppManager.isRestoreTransactionsEnabled();
		return canRestoreInAppTransactions;
	}
	
	/**
	 * Buys an issue, either directly, through a subscription or through In-App billing.
	 * Testers are asked whether to bypass the store.
	 * @param c The activity context.
	 * @param issue The issue to buy.
	 * @param purchaseListener The listener for the buying workflow.
	 * @return The connection error. ConnectionError.ConnectionErrorType.NoError if the method has successfully started to buy of the issue.
	 */
	public ConnectionError buyIssue(Context c, final Issue issue, final KioskKitPurchaseListener purchaseListener) {
		// Asynchronous paths return NoError at once and report failures only through
		// purchaseListener. The tester dialog path always returns NoError whatever the answer,
		// because the result of the store request made from the dialog is not returned.
		ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
		String sku = null;
		
		// A free issue never uses its SKU, so it always takes the direct purchase path.
		if (!issue.isFree()) {
			sku = issue.getSku();
		}
		
		if (StringUtils.isNullOrEmpty(sku) == false) { // We are in an In-App billing issue
			
			// The issue is marked as buying and saved before the network task starts, so the
			// stored state shows the purchase in progress.
			if (issue.isAcquirableViaSubscription()) {
				issue.setBuying(true);
				saveIssue(issue);
				
				Runnable task = new Runnable() {
					
					@Override
					public void run() {
						_connectionHelper.addSelectedIssueToCurrentAccount(issue.getId(), createOnIssueAddedListener(null, purchaseListener, true));						
					}
				};
				executeDPConnectionTask(task);				
			}
			else if (_connectionHelper.isTester()) {
							
				// Dialog to choose with method used
				DialogUtils.showSimpleQuestionDial(c, 0, 
						_context.getResources().getString(R.string.afdpkk_buy_test_issue), 
						_context.getResources().getString(R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__),
						_context.getResources().getString(R.string.yes), 
						_context.getResources().getString(R.string.no), new DialogUtils.SimpleQuestionListener() {

					@Override
					public void dialogResponse(boolean response, Object aContext) {
						if (response) {
							_connectionHelper.addIssueToCurrentAccount(issue.getId(), null, null, null, false, createOnIssueAddedListener(null, purchaseListener, true));
						}
						else {
							sendRequestToInAppBillingInterface(issue, purchaseListener);
						}
					}

					@Override
					public void dialogCancelled(Object aContext) {
						// A cancelled dialog is reported as UserCancelNoError with false as the
						// third argument, while the other failures pass true.
						ConnectionErrorFactory error = ConnectionErrorFactory.getInstance(_context);		
						ConnectionError userCancelError = error.getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
						purchaseListener.onPurchaseFailed(null, userCancelError , false);
					}
				});
				
			}
			else {
				if (Internet.checkInternetConnection(c)) {
					result = sendRequestToInAppBillingInterface(issue, purchaseListener);
				}
				else {
					result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
					// Without a connection, the listener is notified and the same error is also
					// returned.
					purchaseListener.onPurchaseFailed(null, result, true);
				}
			}
		
		}
		else { // We have a direct purchase!			
			// A direct purchase passes empty strings where the tester bypass passes null.
			issue.setBuying(true);
			saveIssue(issue);
			
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					_connectionHelper.addIssueToCurrentAccount(issue.getId(), "", "", "", false,
							createOnIssueAddedListener(null, purchaseListener, true));						
				}
			};
			executeDPConnectionTask(task);
		}

		return result;
	}
	
	private ConnectionError sendRequestToInAppBillingInterface(Issue issue, KioskKitPurchaseListener purchaseListener) {
		ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
		
		String sku = issue.getSku();
		String issueId = issue.getId();
		
		// Sent with the purchase request to identify the issue and its title. issue.getTitle()
		// must not be null.
		HashMap<String, String> developerPayload = new HashMap<String, String>();
		developerPayload.put("issueId", issueId);
		developerPayload.put("titleId", issue.getTitle().getId());
		
		InnAppIssueValidator validator = new InnAppIssueValidator(issueId, purchaseListener);
		if (_inAppManager != null){
			// The buying flag is set only when a store is configured. Otherwise the issue is left
			// unchanged and the failure goes to the listener.
			issue.setBuying(true);
			saveIssue(issue);
			// Issues are requested as the inapp item type. Subscriptions use subs.
			_inAppManager.requestPurchase(sku, InAppManager.InAppItemType.inapp, developerPayload, validator);
		}
		else{
			result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
			result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
			purchaseListener.onPurchaseFailed(null, result, true);
		}
		return result;
	}
	
	/**
	 * Subscribes for a subscription product on the first title.
	 * @param product The Product subscription to buy/subscribe for.
	 * @param purchaseListener The listener for the subscribe workflow.
	 * @return The connection error. ConnectionError.ConnectionErrorType.NoError if the method has successfully started to buy of the issue.
	 */
	public ConnectionError subscribeForProduct(Product product, KioskKitPurchaseListener purchaseListener) {
		return subscribeForProduct(product, null, purchaseListener);
	}

	/**
	 * Subscribes for a subscription product to buy.
	 * @param product The Product subscription to buy/subscribe for.
	 * @param titleId The id of title to subscribe for, the first title if null.
	 * @param purchaseListener The listener for the subscribe workflow.
	 * @return The connection error. ConnectionError.ConnectionErrorType.NoError if the method has successfully started to buy of the issue.
	 */
	public ConnectionError subscribeForProduct(Product product, String titleId, final KioskKitPurchaseListener purchaseListener) {
		ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);

		String sku = product.getSku();
		String productId = product.getId();
		// With a null titleId the first local title is used, so at least one title must be stored,
		// or get(0) throws.
		String finalTitleId = titleId == null ? getTitles().get(0).getId() : titleId;
		
		if (StringUtils.isNullOrEmpty(sku)) { // We have a direct subscribe! 	
			
			// A direct subscription passes empty strings for the three string arguments.
			addSubscription(productId, finalTitleId, "", "", "", false ,purchaseListener);
			
		} else {  // We are in an In-App billing product
			if (Internet.checkInternetConnection(_context)) {
				HashMap<String, String> developerPayload = new HashMap<String, String>();
				developerPayload.put("subscriptionId", product.getId());
				// The payload carries the product's own title, while the validator receives
				// finalTitleId. The two can differ when a titleId is passed in.
				developerPayload.put("titleId", product.getTitle().getId());
				
				InnAppSubscriptionValidator subscribeValidator = new InnAppSubscriptionValidator(productId, finalTitleId, purchaseListener);
				if (_inAppManager != null){
					_inAppManager.requestPurchase(sku, InAppManager.InAppItemType.subs, developerPayload, subscribeValidator);
				}
				else{
					result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
					result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
					purchaseListener.onPurchaseFailed(null, result, true);
				}
			}
			else {
				result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
				purchaseListener.onPurchaseFailed(null, result, true);
			}
		}	
		
		return result;
	}
	
	/**
	 * Whether KioskKit is currently restoring transactions.
	 */
	private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
	
	/**
	 * Index of the transaction being restored.
	 */
	private int _restoreTransactionIndex = 0;
	
	/**
	 * Number of transactions to restore.
	 */
	private int _restoreTransactionTotal = 0;
	
	/**
	 * The error of the current restoration.
	 */
	private ConnectionError _restoreConnectiontError = null;
	
	/**
	 * 
	 * @return If KioskKit is restoring transactions.
	 */
	public boolean isTransactionsRestoring() {
		return _isTransactionsRestoring.get();
	}

	/**
	 * Restores the in app billing transactions via the current in app billing helper. 
	 * This method will notify the restoration progress through the restoreTransactionsListener.
	 * @param restoreTransactionsListener The listener for the restoration workflow.
	 */
	public void restoreInAppTransactions(final KioskKitRestoreTransactionsListener restoreTransactionsListener) {
		// Set before any branch. Every path that ends the restoration clears it before calling
		// performAllTransactionsRestored.
		_isTransactionsRestoring.set(true);
		if (_inAppManager != null){
			if (_inAppManager.isRestoreTransactionsEnabled()){
				_inAppManager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {
										
						
					@Override
					public void onTransactionsRestored(final List<TransactionData> transactions) {
						
						// All restorations run inside doInBackground, which blocks on each
						// transaction in turn. Completion is handled in onPostExecute.
						BaseAsyncTask<Void, Void, Void> restoreAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
							
							@Override
							protected Void doInBackground(Void... params) {
								
								// Reset at the start of each run because the error field is shared
								// across restorations and the loop below reads it.
								_restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);

								// notify that all transaction has been retrieved
								performAllTransactionsRetrieved(restoreTransactionsListener, transactions, _restoreConnectiontError);
								
								// With an empty list no restore is attempted. The listener has
								// already received the "all retrieved" notice with NoError, and
								// the final notice carries NoTransactionsToRestore.
								if(transactions.size() == 0){
									_restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoTransactionsToRestore);
								}
								else{
									OnTransactionRestoredListener onTransactionRestoredListener = new OnTransactionRestoredListener() {
										@Override
										public void onTransactionRestored(ConnectionError transactionConnectionError, String requestId) {
											incrTransactionRestoredSync(transactionConnectionError);
										}
									};
									
									initRestoreSync(transactions.size());
									
									// Ends once every transaction has been processed or as soon as
									// the current error is no longer NoError, so the transactions
									// after the first failure are never attempted. The loop body
									// does not advance the index itself.
									while (_restoreTransactionIndex < _restoreTransactionTotal && _restoreConnectiontError.getType() == ConnectionError.ConnectionErrorType.NoError){
										
										// Captured before waiting, so progress is reported with
										// the index of the transaction just restored, even if the
										// shared index has moved on while waiting.
										int currentTransactionIndex = _restoreTransactionIndex;
										
										TransactionData transaction = transactions.get(_restoreTransactionIndex);
										
										// initiate restoreTransaction
										restoreTransaction(transaction.getReceipJson(), transaction.getSignature(), transaction.getApiVersion(), transaction.isSandboxMode(), onTransactionRestoredListener);	
										
										// wait until this restoration is finished
										waitRestoreTransactionSync();
										
										// if no error occurred, notify transaction restoring
										if(_restoreConnectiontError.getType() == ConnectionError.ConnectionErrorType.NoError)
											performTransactionRestoring(restoreTransactionsListener, transaction, currentTransactionIndex, _restoreTransactionTotal);
									}
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								
								// Update titles if synchronization is OK or not
								requestAllTitles();
								
								// Cleared before the final notification, so the listener already
								// sees isTransactionsRestoring() as false.
								_isTransactionsRestoring.set(false);
								
								// notify that all transactions have been restored
								performAllTransactionsRestored(restoreTransactionsListener, _restoreConnectiontError);
							}
						};
						
						restoreAsyncTask.submit();
					}

					
					@Override
					public void onTransactionsFailed(int responseCode, String errorMessage) {
						// The store's response code and message are not passed on. The listener
						// always receives ActionFailedError here.
						ConnectionError transactionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
						_isTransactionsRestoring.set(false);
						performAllTransactionsRestored(restoreTransactionsListener, transactionError);
					}
					
				});
			}
			else{
				// restore transactions is not supported from this marketplace
				ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
				connectionError.setAditionalMessage("Can't restore transactions from this market place.");
				_isTransactionsRestoring.set(false);
				performAllTransactionsRestored(restoreTransactionsListener, connectionError);
			}
		}
		else{
			// no in-app store is configured
			ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
			connectionError.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
			_isTransactionsRestoring.set(false);
			performAllTransactionsRestored(restoreTransactionsListener, connectionError);
		}
	}
	
}
