/*
 * Formats stored prices for display and refreshes them from the store. The two formatting methods
 * return an empty string when there is no price and add the default locale's currency symbol when
 * the text looks like a bare number. The two update methods ask the KioskKitController singleton
 * for the store prices of a set of SKUs; in its callback they copy each returned price onto the
 * matching stored Product or Issue and save it. The class holds no instance state and is reached
 * through a lazily created singleton.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class KioskKitProductController {

    /**
     * Created by the first getInstance call and then shared by every caller.
     */
    private static KioskKitProductController _instance;
    
    /**
     * Returned when there is no price to show, so callers get an empty string rather than null.
     */
    private static final String UNDEFINED_PRICE_STRING = "";
    
    public static KioskKitProductController getInstance()
    {
        if (_instance == null)
        {
            _instance = new KioskKitProductController();
        }
        return _instance;
    }
    
    /**
     * Renvoie le prix pour un Issue formaté selon la devise de l'utilisateur sinon le prix de base de ItemData.
     */
    public String getFormatedPriceForIssue(Context c, Issue issue)
    {
        String formatedPrice = UNDEFINED_PRICE_STRING;
        
        String price = issue.getPrice();
        
        // "0" counts as no price here, so a free issue shows nothing, while "0.00" does not match
        // and goes on to be formatted.
        if (TextUtils.isEmpty(price) || price.contentEquals("0"))
        {
            return formatedPrice;
        }
        
        formatedPrice = price;

        if (formatedPrice.length() >= 1)
        {
            // Only the last character is tested: "2,99" ends in a digit and becomes "2,99 €" under
            // a French default locale, while "2,99 €" ends in a symbol and is returned unchanged.
            boolean priceWithoutSymbol = TextUtils.isDigitsOnly(formatedPrice.substring(formatedPrice.length() - 1, formatedPrice.length()));
            
            if (priceWithoutSymbol)
            {
                // Currency.getInstance throws when the default locale has no country, for example
                // a bare "en", and the price is then returned without a symbol.
                try
                {
                    formatedPrice += " " + Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        return formatedPrice;
    }
    
    /**
     * Renvoie le prix pour un Product formaté selon la devise de l'utilisateur sinon le prix de base de ItemData.
     */
    public String getFormatedPriceForProduct(Context c, Product p)
    {
        String formatedPrice = UNDEFINED_PRICE_STRING;
        
        String price = p.getPrice();
        
        // Unlike the issue method, "0" is not treated as empty here, so under a French default
        // locale it becomes "0 €".
        if (StringUtils.isNullOrEmpty(price))
        {
            return formatedPrice;
        }
        
        formatedPrice = price;

        boolean validPrice = formatedPrice.length() >= 1;
        boolean priceWithoutSymbol = validPrice;

        if (validPrice)
        {
            // Both the last and the first character must be digits: "2.99" gets the symbol, while
            // "$2.99" or "2.99 €" is left as it is.
            priceWithoutSymbol = priceWithoutSymbol && TextUtils.isDigitsOnly(formatedPrice.substring(formatedPrice.length() - 1, formatedPrice.length()));
            priceWithoutSymbol = priceWithoutSymbol && TextUtils.isDigitsOnly(formatedPrice.substring(0, 1));
        }

        if (validPrice && priceWithoutSymbol)
        {
            try
            {
                formatedPrice += " " + Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
            }
            catch (Exception e)
            {
            }
        }
        
        return formatedPrice;
    }
    
    public void updatePricesForProducts(final Context context, Set<String> skuList)
    {
        // An empty set returns before any store request is made, so no listener is ever
        // registered.
        if (skuList.isEmpty())
        {
            return;
        }
        
        KioskKitController.getInstance(context).retrievePrice(skuList, new KioskKitRetrievePriceListener() {

            @Override
            public void onPricesRetrieved(List<ItemData> itemsData, ConnectionError connectionError) {
                // Any error type other than NoError drops the whole batch and leaves every stored
                // product unchanged.
                if (connectionError.getType() != ConnectionError.ConnectionErrorType.NoError)
                {
                    return;
                }

                for (int i = 0; i < itemsData.size(); i++)
                {
                    ItemData itemData = itemsData.get(i);
                    itemData.getPrice();
                    // A SKU with no stored product is skipped, and each product that is found is
                    // saved on its own, so there is one save per matched item.
                    Product p = KioskKitController.getInstance(context).getProductWithSku(itemData.getSku());
                    if (p == null)
                    {
                        continue;
                    }
                    p.setPrice(itemData.getPrice());
                    KioskKitController.getInstance(context).saveProduct(p);
                }
            }
        });
    }
    
    public void updatePricesForIssues(final Context context, Set<String> skuList)
    {
        if (skuList.isEmpty())
        {
            return;
        }
        
        KioskKitController.getInstance(context).retrievePrice(skuList, new KioskKitRetrievePriceListener() {

            @Override
            public void onPricesRetrieved(List<ItemData> itemsData, ConnectionError connectionError) {
                if (connectionError.getType() != ConnectionError.ConnectionErrorType.NoError)
                {
                    return;
                }

                // Prices are mapped by SKU first so that each issue needs only one lookup; when
                // two items share a SKU, the later one wins.
                Map<String, String> itemsSkuPrice = new HashMap<String, String>();

                for(int i = 0; i < itemsData.size(); i++)
                {
                    ItemData itemData = itemsData.get(i);

                    if (itemData == null || itemData.getSku() == null)
                    {
                        continue;
                    }

                    itemsSkuPrice.put(itemData.getSku(), itemData.getPrice());
                }

                // Issues are loaded with the requested SKU set rather than the returned one, so an
                // issue whose SKU got no price is skipped by the null check below.
                List<Issue> issues = KioskKitController.getInstance(context).getIssuesWithSkus(skuList);
                List<Issue> issuesToSave = new ArrayList<Issue>();
                if (issues.size() > 0)
                {
                    for (Issue issue : issues)
                    {
                        if (issue == null || issue.getSku() == null)
                        {
                            continue;
                        }

                        String price = itemsSkuPrice.get(issue.getSku());
                        if (price == null)
                        {
                            continue;
                        }

                        issue.setPrice(price);
                        issuesToSave.add(issue);
                    }
                }

                // This call is made even when nothing matched, in which case the list is empty.
                KioskKitController.getInstance(context).saveIssues(issuesToSave);
            }
        });
    }
}
