package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * An account screen: it receives the controller as its action listener and the link results.
 */
public interface AccountControllerListener {

    public void addAccountActionListener(AccountActionListener accountActionListener);

    public void onAccountLinked(String email, ConnectionError connectionError);

    public void onAccountUnlinked(ConnectionError connectionError);
}
