/*
 * Shows one account authority's cloud sync switch as a checkbox preference, optionally tied to one
 * SIM slot. A click runs onClick, which either asks for SIM activation first or goes straight to
 * enableSync to write the account-wide and per-SIM sync settings. updateStates then reads those
 * settings back, together with the master sync switch, SIM presence and activation status, to set
 * the checked, enabled and summary state. In one-time mode the checkbox is hidden, and each click
 * reapplies the current checked state instead of toggling it.
 */
package miui.cloud;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.provider.MiuiSettings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.miui.internal.R;
import com.xiaomi.accountsdk.activate.ActivateManager;
import com.xiaomi.accountsdk.activate.ActivateServiceResponse;
import com.xiaomi.accountsdk.activate.ActivateStatusReceiver;
import com.xiaomi.accountsdk.activate.IActivateServiceResponse;

import miui.cloud.content.CloudSyncUtil;
import miui.telephony.CloudTelephonyManager;

public class SyncStatePreference extends CheckBoxPreference {
    private static final String TAG = "SyncStatePreference";
    private Account mAccount;
    private String mAuthority;
    private Handler mHandler = new Handler();
    /**
     * -1 means the preference is not tied to a SIM; otherwise enableSync treats 1 - mSimIndex as
     * the other slot, so slots are expected to be 0 or 1.
     */
    private int mSimIndex;
    private boolean mOneTimeSyncMode;

    /**
     * Callers of this constructor supply account, authority and SIM index directly, while the XML
     * constructor leaves them unset until setAccount and setAuthority run.
     */
    public SyncStatePreference(Context context, Account account, String authority, int simIndex) {
        super(context, null);
        this.mAccount = account;
        this.mAuthority = authority;
        this.mSimIndex = simIndex;
    }

    /**
     * Here mAccount and mAuthority stay null and mSimIndex stays 0 (a real slot, not -1) until the
     * setters are called.
     */
    public SyncStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        View checkbox = view.findViewById(android.R.id.checkbox);
        View summaryView = view.findViewById(android.R.id.summary);
        // In one-time mode the summary view is cast to TextView and its text becomes the one-time
        // format string wrapping the current summary.
        if (mOneTimeSyncMode) {
            checkbox.setVisibility(View.GONE);
            ((TextView) summaryView).setText(getContext().getString(R.string.sync_one_time_sync, getSummary()));
        } else {
            checkbox.setVisibility(View.VISIBLE);
        }
    }

    public void setOneTimeSyncMode(boolean oneTime) {
        mOneTimeSyncMode = oneTime;
        // notifyChanged makes the list rebind the view, so onBindView applies the new mode.
        notifyChanged();
    }

    public boolean isOneTimeSyncMode() {
        return mOneTimeSyncMode;
    }

    @Override
    protected void onClick() {
        // Skipping super.onClick leaves the checked state as it was, so a one-time click reapplies
        // the existing state; otherwise an unchecked box becomes checked and syncOn is true.
        if (!mOneTimeSyncMode) {
            super.onClick();
        }

        boolean syncOn = isChecked();
        Log.v(TAG, "sync on:" + syncOn);

        // Only turning sync on for a SIM-bound preference whose activation status is 1 goes
        // through the activation prompt; every other click applies the state at once.
        if (syncOn && mSimIndex != -1 && ActivateStatusReceiver.getActivateStatus(mSimIndex) == 1) {
            IActivateServiceResponse.Stub promptActivateResponse = new IActivateServiceResponse.Stub() {

                @Override
                public void onResult(final Bundle value) throws RemoteException {
                    // The binder callback is not assumed to run on the handler's thread, so the
                    // preference updates are posted to mHandler, created when this object was
                    // built.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            int promptActivateResult = value.getInt("prompt_activate_result");
                            // Any result other than 1 enables sync. onError only shows the states
                            // again, so the checkbox drops its toggled state.
                            if (promptActivateResult != 1) {
                                enableSync(true);
                            }

                            updateStates();
                        }
                    });
                }

                @Override
                public void onError(int code, String message) throws RemoteException {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            updateStates();
                        }
                    });
                }
            };
            // The request type passed is 4 for the "sms" authority and 2 for any other, and the
            // stub is wrapped in an ActivateServiceResponse.
            ActivateManager.promptActivate(getContext(), mSimIndex, TextUtils.equals(mAuthority, "sms") ? 4 : 2, 0, "SyncStatePreference", new ActivateServiceResponse(promptActivateResponse));
        } else {
            enableSync(syncOn);
            updateStates();
        }
    }

    private void enableSync(final boolean syncOn) {
        Context context = getContext();
        ContentResolver contentResolver = context.getContentResolver();
        // Without a SIM binding or with a single SIM, the per-SIM setting is written for slot 0
        // and a sync is requested even when turning off.
        if (mSimIndex == -1 || CloudTelephonyManager.getMultiSimCount() == 1) {
            CloudSyncUtils.analyseActivateSource(context, "event_value_micloud_activate_source_checkbox", syncOn, "", mAuthority);
            CloudSyncUtils.setMiCloudSync(context, mAccount, mAuthority, "SyncStatePreference", syncOn);
            CloudSyncUtils.setAutoSyncForSim(contentResolver, 0, mAccount, mAuthority, syncOn);
            requestSync(mAccount, mAuthority);
        } else {
            // The account-wide sync stays on while the other SIM still syncs.
            boolean peerSyncEnabled = false;
            // Slot 0 maps to 1 and slot 1 maps to 0.
            int peerSimsIndex = 1 - mSimIndex;
            if (ActivateStatusReceiver.isSimInserted(peerSimsIndex)) {
                peerSyncEnabled = CloudSyncUtils.getSyncEnabledWithActivation(getContext(), mAccount, mAuthority, peerSimsIndex);
            }

            CloudSyncUtils.analyseActivateSource(context, "event_value_micloud_activate_source_checkbox", syncOn, "", mAuthority);
            // Example: turning SIM 0 off while SIM 1 is inserted and syncing writes true here,
            // false for slot 0 below, and still requests a sync.
            CloudSyncUtils.setMiCloudSync(context, mAccount, mAuthority, "SyncStatePreference", syncOn || peerSyncEnabled);
            CloudSyncUtils.setAutoSyncForSim(contentResolver, mSimIndex, mAccount, mAuthority, syncOn);
            if (syncOn || peerSyncEnabled) {
                requestSync(mAccount, mAuthority);
            }
        }

        if ("sms".equals(mAuthority)) {
            Intent uploadPhoneListIntent = new Intent("com.miui.cloudservice.mms.UPLOAD_PHONE_LIST");
            // The cloud service receives upload option 1 when sync is turned on and 2 when it is
            // turned off.
            uploadPhoneListIntent.putExtra("extra_upload_opt", syncOn ? 1 : 2);
            uploadPhoneListIntent.setPackage("com.miui.cloudservice");
            getContext().startService(uploadPhoneListIntent);
        }

        if (!syncOn) {
            // This runs after the settings above, whatever the other SIM's state.
            ContentResolver.cancelSync(mAccount, mAuthority);
        }
    }

    public void setAccount(Account account) {
        this.mAccount = account;
    }

    /**
     * The authority and SIM index are set together, and -1 marks a preference without a SIM
     * binding.
     */
    public void setAuthority(String authority, int simIndex) {
        this.mAuthority = authority;
        this.mSimIndex = simIndex;
    }

    public void updateStates() {
        // With master auto-sync off, every other check is skipped and the box is shown unchecked
        // and disabled.
        if (!ContentResolver.getMasterSyncAutomatically()) {
            setSummary(null);
            setEnabled(false);
            setChecked(false);
        } else {
            if (mSimIndex != -1) {
                boolean simInserted = ActivateStatusReceiver.isSimInserted(mSimIndex);
                if (!simInserted) {
                    setSummary(R.string.no_sim);
                    setEnabled(false);
                    setChecked(false);
                    return;
                }
                // Status 2 shows the activating summary and a checked, disabled box.
                int activateStatus = ActivateStatusReceiver.getActivateStatus(mSimIndex);
                if (activateStatus == 2) {
                    setSummary(R.string.activating);
                    setEnabled(false);
                    setChecked(true);
                    return;
                }
                // A type-1 virtual SIM in this slot disables and unchecks the box but leaves the
                // summary as it was.
                if (MiuiSettings.VirtualSim.isVirtualSimEnabled(getContext()) && MiuiSettings.VirtualSim.getVirtualSimType(getContext()) == 1 &&
                        MiuiSettings.VirtualSim.getVirtualSimSlotId(getContext()) == mSimIndex) {
                    setEnabled(false);
                    setChecked(false);
                    return;
                }
            }
            boolean syncEnabled = ContentResolver.getSyncAutomatically(mAccount, mAuthority);
            if (mSimIndex != -1) {
                // A SIM-bound preference counts as on only if account auto-sync is on, activation
                // status is 3 and the per-SIM setting is enabled.
                syncEnabled &= ActivateStatusReceiver.getActivateStatus(mSimIndex) == 3
                        && CloudSyncUtils.getSyncEnabledWithActivation(getContext(), mAccount, mAuthority, mSimIndex);
            }

            if (!syncEnabled) {
                setSummary(null);
                setEnabled(true);
                setChecked(false);
            } else {
                // An enabled sync shows its last sync time as the summary.
                String lastSyncTimeSummary = CloudSyncUtil.getLastSyncTimeSummary(getContext(), mAccount, mAuthority);
                setSummary(lastSyncTimeSummary);
                setEnabled(true);
                setChecked(true);
            }
        }
    }

    private void requestSync(Account account, String authority) {
        Bundle extras = new Bundle();
        // The manual and expedited flags ask for the sync to run right away instead of waiting for
        // scheduling.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, authority, extras);
    }
}
