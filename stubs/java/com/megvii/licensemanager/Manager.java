// Stands in for the card-scanner SDK's licence manager, which fetches licences from the vendor's
// server. This stand-in's server always refuses, so no registered manager ever holds a licence.
package com.megvii.licensemanager;

import android.content.Context;
import android.util.Log;

import com.megvii.idcardquality.IDCardQualityLicenseManager;

import java.util.ArrayList;
import java.util.List;

public class Manager {
    private static final String TAG = "LicenseManager";

    private final List<IDCardQualityLicenseManager> mLicenseManagers = new ArrayList<>();

    public Manager(Context context) {
    }

    public void registerLicenseManager(IDCardQualityLicenseManager licenseManager) {
        mLicenseManagers.add(licenseManager);
    }

    public void takeLicenseFromNetwork(String uuid) {
        Log.w(TAG, "licence refused for " + uuid + " (" + mLicenseManagers.size()
                + " licence managers registered)");
    }
}
