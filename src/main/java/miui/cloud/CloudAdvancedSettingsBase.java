/*
 * Base preference screen for one cloud account's sync settings on one authority. Subclasses supply
 * the layout, the main sync row key and, if they want, per-SIM row keys and icons. onCreate builds
 * the screen and removes either the per-SIM rows or the main row, based on which SIMs are inserted
 * and on needActivate; handleIntent then binds the remaining rows to the authority and account
 * from the launching intent. From onResume to onPause, sync status, SIM activation and account
 * changes each refresh every remaining row, and losing the account finishes the activity.
 */
package miui.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.android.internal.util.ArrayUtils;
import com.xiaomi.accountsdk.activate.ActivateStatusReceiver;

import miui.preference.PreferenceActivity;

public abstract class CloudAdvancedSettingsBase extends PreferenceActivity implements OnAccountsUpdateListener, ActivateStatusReceiver.ActivateStatusListener {
    private static final String TAG = "CloudAdvancedSettingsBase";
    private Account mAccount;
    private final Handler mHandler = new Handler();
    private boolean mInstanceSaved;
    private SyncStatePreference mMainSyncPref;
    /**
     * Because the observer can be called off the main thread, it posts the refresh to mHandler,
     * which is created on the activity's thread, before any preference is touched.
     */
    private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
        public void onStatusChanged(int which) {
            mHandler.post(new Runnable() {
                public void run() {
                    updateSyncStateForAllSim();
                }
            });
        }
    };
    /**
     * Handle returned by addStatusChangeListener in onResume; onPause needs it to unregister the
     * same observer.
     */
    private Object mStatusChangeListenerHandle;
    private SyncStatePreference mSim1SyncPref;
    private SyncStatePreference mSim2SyncPref;

    protected abstract boolean canSync(boolean checked, String authority);

    protected abstract String getMainSyncPreferenceKey();

    protected abstract int getPreferencesResourceId();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesResourceId());
        this.mMainSyncPref = (SyncStatePreference) findPreference(getMainSyncPreferenceKey());
        String key = getSim1SyncPreferenceKey();
        if (key != null) {
            this.mSim1SyncPref = (SyncStatePreference) findPreference(key);
            int iconRes1 = getSim1SyncPreferenceIconRes();
            // The default icon methods return -1, so only a positive resource id replaces the
            // row's icon.
            if (iconRes1 > 0) {
                this.mSim1SyncPref.setIcon(iconRes1);
            }
        }
        key = getSim2SyncPreferenceKey();
        if (key != null) {
            this.mSim2SyncPref = (SyncStatePreference) findPreference(key);
            int iconRes2 = getSim2SyncPreferenceIconRes();
            if (iconRes2 > 0) {
                this.mSim2SyncPref.setIcon(iconRes2);
            }
        }
        PreferenceScreen screen = getPreferenceScreen();
        // If either slot has no SIM, both per-SIM rows are removed and nulled, so only the main
        // row is left. With two SIMs, the main row is removed only when both per-SIM rows exist
        // and needActivate returns true. For example, two SIMs with both keys given and
        // needActivate false keep all three rows.
        if (!ActivateStatusReceiver.isSimInserted(0) || !ActivateStatusReceiver.isSimInserted(1)) {
            if (this.mSim1SyncPref != null) {
                screen.removePreference(this.mSim1SyncPref);
                this.mSim1SyncPref = null;
            }
            if (this.mSim2SyncPref != null) {
                screen.removePreference(this.mSim2SyncPref);
                this.mSim2SyncPref = null;
            }
        } else if (!(this.mSim1SyncPref == null || this.mSim2SyncPref == null || !needActivate())) {
            screen.removePreference(this.mMainSyncPref);
            this.mMainSyncPref = null;
        }
        // This runs after the pruning so that only rows still on screen get an authority and
        // account. It throws if the intent lacks either extra.
        handleIntent();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();
        // A mask of Integer.MAX_VALUE sets every bit, so every kind of sync status change triggers
        // a refresh.
        this.mStatusChangeListenerHandle = ContentResolver.addStatusChangeListener(Integer.MAX_VALUE, this.mSyncStatusObserver);
        // onPause calls needActivate again to decide whether to remove the listener, so the method
        // should give the same answer in both places.
        if (needActivate()) {
            ActivateStatusReceiver.addListener(this);
        }
        // The true flag makes AccountManager report the current accounts at once, so a removed
        // account is caught right on resume.
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, true);
        // Refreshes here so that changes made while paused appear.
        updateSyncStateForAllSim();
    }

    public void onPause() {
        ContentResolver.removeStatusChangeListener(this.mStatusChangeListenerHandle);
        if (needActivate()) {
            ActivateStatusReceiver.removeListener(this);
        }
        AccountManager.get(this).removeOnAccountsUpdatedListener(this);
        super.onPause();
    }

    protected void onSaveInstanceState(Bundle outState) {
        this.mInstanceSaved = true;
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        this.mInstanceSaved = false;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleIntent reads getIntent, which would otherwise still
        // return the first intent.
        setIntent(intent);
        handleIntent();
    }

    public void onAccountsUpdated(Account[] accounts) {
        // If mAccount is still on the device, the rows are refreshed; otherwise the screen is
        // closed.
        if (ArrayUtils.contains(accounts, this.mAccount)) {
            updateSyncStateForAllSim();
            return;
        }
        Log.w(TAG, "account removed, finish activity, account: " + this.mAccount.name);
        finish();
    }

    /**
     * The main row decides whenever it exists. Otherwise the result is true if either SIM row
     * exists and is checked, and false if neither does.
     */
    public boolean isSyncOn() {
        if (this.mMainSyncPref != null) {
            return this.mMainSyncPref.isChecked();
        }
        if (this.mSim1SyncPref == null || !this.mSim1SyncPref.isChecked()) {
            return this.mSim2SyncPref != null && this.mSim2SyncPref.isChecked();
        } else {
            return true;
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        String authority = intent.getStringExtra("authority");
        Account account = (Account) intent.getParcelableExtra("account");
        if (authority == null) {
            throw new IllegalStateException("No authority contained");
        } else if (account == null) {
            throw new IllegalStateException("No account contained");
        } else {
            this.mAccount = account;
            if (this.mMainSyncPref != null) {
                // The main row takes its slot from CloudSyncUtils, while the SIM rows are fixed to
                // slots 0 and 1.
                this.mMainSyncPref.setAuthority(authority, CloudSyncUtils.getSyncPrefDefaultSimIndex(this, authority));
                this.mMainSyncPref.setAccount(account);
            }
            if (this.mSim1SyncPref != null) {
                this.mSim1SyncPref.setAuthority(authority, 0);
                this.mSim1SyncPref.setAccount(account);
            }
            if (this.mSim2SyncPref != null) {
                this.mSim2SyncPref.setAuthority(authority, 1);
                this.mSim2SyncPref.setAccount(account);
            }
        }
    }

    public void onStop() {
        super.onStop();
        // onStop can come after the state is saved, so the tagged dialogs are dismissed with
        // dismissAllowingStateLoss, which avoids the exception a plain dismiss could raise.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("DATA_MERGE_REMINDER_DIALOG");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        dialog = (DialogFragment) getFragmentManager().findFragmentByTag("view_progress_dialog");
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Each row is checked for null because onCreate may have removed it.
     */
    private void updateSyncStateForAllSim() {
        if (this.mMainSyncPref != null) {
            this.mMainSyncPref.updateStates();
        }
        if (this.mSim1SyncPref != null) {
            this.mSim1SyncPref.updateStates();
        }
        if (this.mSim2SyncPref != null) {
            this.mSim2SyncPref.updateStates();
        }
    }

    protected void onSyncStateUpdate() {
    }

    protected void onSubSyncStateUpdate(SyncStatePreference syncStatePreference) {
    }

    protected String getMainSyncPrefSummary() {
        return "";
    }

    /**
     * Returning null here means onCreate never creates a row for SIM 1; the same holds for SIM 2
     * below.
     */
    protected String getSim1SyncPreferenceKey() {
        return null;
    }

    protected String getSim2SyncPreferenceKey() {
        return null;
    }

    protected int getSim1SyncPreferenceIconRes() {
        return -1;
    }

    protected int getSim2SyncPreferenceIconRes() {
        return -1;
    }

    /**
     * The default false keeps the main row and skips the activation listener.
     */
    protected boolean needActivate() {
        return false;
    }

    /**
     * Any slot or event refreshes all the rows, not only the row for the slot that changed.
     */
    public void onActivateStatusChanged(int slotId, ActivateStatusReceiver.Event event, Bundle data) {
        updateSyncStateForAllSim();
    }
}
