package com.ralvavan.dp.kioskwidgets.account;

/**
 * User actions of an account screen, handled by the AccountController.
 */
public interface AccountActionListener {

    public void onLinkAccount(String password, String login, boolean mailCorrectFormat);

    public void onUnlinkAccount();
}
