/*
 * Posts one card photo together with the process id, the partner id and the numeric type of the
 * card side. The bitmap is kept from construction until addExtraParams. There it is compressed at
 * quality 80, Base64-encoded without line breaks and added as the image parameter, and then the
 * reference is dropped.
 */
package com.xiaomi.finance.identity.net.request;

import static com.xiaomi.finance.identity.net.RequestConstants.PARAM_IMAGE;
import static com.xiaomi.finance.identity.net.RequestConstants.PARAM_IMAGE_TYPE;
import static com.xiaomi.finance.identity.net.RequestConstants.PARAM_PARTNER_ID;
import static com.xiaomi.finance.identity.net.RequestConstants.PARAM_PROCESS_ID;
import static com.xiaomi.finance.identity.net.RequestConstants.PATH_CARD_UPLOAD;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.common.util.Coder;
import com.xiaomi.finance.common.util.ImageUtils;
import com.xiaomi.finance.identity.data.CardSide;
import com.xiaomi.finance.identity.data.Response;

public class UploadRequest extends AuthRequest<Response> {

    private static final int DEFAULT_IMAGE_QUALITY = 80;

    private Bitmap mImage;

    public UploadRequest(String processId, String partnerId,
                         @NonNull CardSide cardSide, Bitmap image, RequestCallback<Response> callback) {
        super(Method.POST, PATH_CARD_UPLOAD, TypeToken.get(Response.class), callback);
        // the image is encoded and added later in addExtraParams
        mImage = image;

        addParams(PARAM_PROCESS_ID, processId)
                .addParams(PARAM_PARTNER_ID, partnerId)
                .addParams(PARAM_IMAGE_TYPE, String.valueOf(cardSide.getType()));
    }

    @Override
    public void addExtraParams() {
        // Clearing the field after encoding makes any later call do nothing, so the image is
        // encoded once and the request stops holding the bitmap. The bitmap is not recycled here
        // because the presenter still owns it.
        if (mImage != null) {
            addParams(PARAM_IMAGE, Coder.encodeBase64NoWrap(ImageUtils.bmpToByteArray(mImage, DEFAULT_IMAGE_QUALITY)));
            mImage = null;
        }
    }
}
