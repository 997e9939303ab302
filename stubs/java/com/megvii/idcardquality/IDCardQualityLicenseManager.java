// Stands in for the card-scanner SDK's licence holder of the quality check. Licences come only
// from the licence server, which refuses, so none is ever cached.
package com.megvii.idcardquality;

import android.content.Context;

public class IDCardQualityLicenseManager {
    public IDCardQualityLicenseManager(Context context) {
    }

    /**
     * The expiry time of the cached licence, 0 when none is cached.
     */
    public long checkCachedLicense() {
        return 0;
    }
}
