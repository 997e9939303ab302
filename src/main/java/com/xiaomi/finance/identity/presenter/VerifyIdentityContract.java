/*
 * Declares the presenter and view halves of a scanning verification screen, split by card side.
 * The presenter starts verification, scans the front or back, pauses and resumes scanning, takes a
 * scan rectangle and uploads the card. The view shows the per-side scan layouts and results,
 * upload outcomes, permission denial and the final VerifyResult.
 */
package com.xiaomi.finance.identity.presenter;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;

import com.xiaomi.finance.common.mvp.IPresenter;
import com.xiaomi.finance.common.mvp.IView;
import com.xiaomi.finance.identity.data.CardSide;
import com.xiaomi.finance.identity.data.VerifyResult;

public interface VerifyIdentityContract {

    interface Presenter extends IPresenter<View> {
        void startVerify();

        void scanFrontSide();

        void scanBackSide();

        void pauseScan();

        void resumeScan();

        void setScanRect(RectF rect);

        void uploadCard();

        CardSide getCardSide();

        Bundle getExtras();


    }


    interface View extends IView {

        void showPermissionDenied(String errorMessage);

        void showScanFrontLayout();

        void showScanBackLayout();

        void showScannedFrontResult(Bitmap bitmap);

        void showScannedError(CardSide side, String msg);

        void showUploadFrontResult();

        void showScannedBackResult(Bitmap bitmap);

        void showUploadBackResult();

        void showUploadFailedAlert();

        void showVerifyResult(VerifyResult result);
    }
}
