package com.xiaomi.finance.identity.presenter;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.xiaomi.finance.common.mvp.IPresenter;
import com.xiaomi.finance.common.mvp.IView;
import com.xiaomi.finance.identity.data.CardSide;
import com.xiaomi.finance.identity.data.VerifyResult;

import java.io.File;

public interface ImageCaptureContract {

    interface Presenter extends IPresenter<View> {
        void takeFrontSide();

        void takeBackSide();

        void setScanRect(RectF rect);

        /**
         * get the image file path.
         *
         * @return the file for the current card side
         */
        File getImageFile();

        /**
         * false shows the capture error; true reads the file at getImageFile() and uploads it.
         */
        void onImageCaptured(boolean success);

        /**
         * upload card info.
         */
        void uploadCard();

        CardSide getCardSide();

        /**
         * Sends processId, partnerId and isBind; the outcome arrives through
         * View.showVerifyResult.
         */
        void commit();
    }


    interface View extends IView {

        /**
         * msg is null when the camera reported a failed capture.
         */
        void showTakePhotoError(CardSide side, String msg);

        void openCamera();

        void showTakeFrontLayout();

        void showTakeBackLayout();

        void showPermissionDenied(String errorMessage);

        void showFrontResult(Bitmap bitmap);

        void showBackResult(Bitmap bitmap);

        void showUploadSuccess(CardSide side);

        void showUploadFailedAlert();

        void showVerifyResult(VerifyResult result);
    }
}
