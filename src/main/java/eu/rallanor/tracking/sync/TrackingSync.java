/*
 * Singleton bean that asks the platform for an immediate tracking-data sync on the first account
 * from AccountManager. When there are no accounts, it does nothing.
 */
package eu.rallanor.tracking.sync;

import android.accounts.Account;

import eu.rallanor.accounts.AccountManager;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class TrackingSync {

    @Bean
    AccountManager mManager;

    public void sync() {
        List<Account> accounts = mManager.getAccounts();
        if (!accounts.isEmpty()) {
            TrackingSyncAdapter.requestSync(accounts.get(0));
        }
    }
}
