/*
 * Supplies the IAccountManager implementation; each call returns a new MiuiAccountManager.
 */
package com.xiaomi.finance.common.account;

public class AccountManagerFactory {
    public static IAccountManager createAccountManager() {
        return new MiuiAccountManager();
    }
}
