/*
 * Shows the outcome of an identity check, chosen from the VerifyResult passed in the arguments: a
 * success or failure icon and title, a text picked by error code, and a set of buttons. Each
 * button reports one of the RESULT_CODE values through setResult and finishes, some after opening
 * a settings screen or a hybrid page. Two error codes get extra handling. The
 * identity-already-bound case reveals login and clear buttons plus a login hint. The
 * Xiaomi-ID-bound case shows a clickable hint and asks the server for the bound ID-card name,
 * redrawing the texts once it arrives.
 */
package com.xiaomi.finance.identity.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.finance.common.net.ErrorInfo;
import com.xiaomi.finance.common.net.HttpClient;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.common.util.LogUtils;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.data.IdentityResponse;
import com.xiaomi.finance.identity.data.VerifyResult;
import com.xiaomi.finance.identity.net.RequestConstants.ErrorCode;
import com.xiaomi.finance.identity.net.request.QueryIdentityRequest;
import com.xiaomi.finance.identity.ui.hybrid.HybridActivity;
import com.xiaomi.finance.identity.util.IdentityConstants;

/**
 * 认证结果Fragment
 */
public class ResultFragment extends BaseIdentityFragment {

    private VerifyResult mVerifyResult;
    private ImageView mIconImageView;
    private TextView mContentTitle;
    private TextView mContentDesc;
    private TextView mClearIdentityHint;
    private ViewStub mLoginHintStub;

    private Button mRescanButton;
    private Button mCompleteButton;
    private Button mClearIdentityAnonymousButton;

    private View mDoubleButtonLayout;
    private Button mLoginButton;


    /**
     * Codes this screen reports through setResult: retry for rescan, complete on success, and
     * close after leaving for another page.
     */
    public static final int RESULT_CODE_RETRY = 30;  // 重新扫描
    public static final int RESULT_CODE_COMPLETE = 31; // 完成
    public static final int RESULT_CODE_CLOSE = 32; // 关闭

    /**
     * Set only when the Xiaomi-ID-bound case starts a query; onDestroy hands it to
     * HttpClient.cancel.
     */
    private QueryIdentityRequest mQueryIdentityRequest;
    /**
     * Placeholder shown in the description and hint until queryIdentityInfo replaces it with the
     * real name; if the query fails it stays "*".
     */
    private String mIdCardName = "*";

    /**
     * Stays NETWORK_ERROR when no verify result was passed. getDescription shows the
     * network-exception text for it.
     */
    private int mErrorCode = ErrorCode.NETWORK_ERROR;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments or no parcelable under verifyResult, mVerifyResult stays null and the
        // screen renders as a failure with the network-error text.
        mVerifyResult = bundle == null ? null : (VerifyResult) bundle.getParcelable("verifyResult");
        if (null != mVerifyResult) {
            mErrorCode = mVerifyResult.getErrorCode();
        }
    }

    @Override
    public void onResume() {
        LogUtils.d("ResultFragment onResume()");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Hands any pending identity query to HttpClient for cancellation; the field is still null
        // when no query was started.
        HttpClient.getInstance(mContext).cancel(mQueryIdentityRequest);
        super.onDestroy();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.verify_identity_result, container, false);

        mIconImageView = (ImageView) view.findViewById(R.id.verify_result_content_icon);
        mContentTitle = (TextView) view.findViewById(R.id.verify_result_content_title);
        mContentDesc = (TextView) view.findViewById(R.id.verify_result_content_desc);
        mClearIdentityHint = (TextView) view.findViewById(R.id.clear_identity_hint);
        mLoginHintStub = (ViewStub) view.findViewById(R.id.login_hint_stub);

        mCompleteButton = (Button) view.findViewById(R.id.bt_complete);
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResult(RESULT_CODE_COMPLETE);
                finish();

            }
        });

        mRescanButton = (Button) view.findViewById(R.id.bt_rescan);
        mRescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResult(RESULT_CODE_RETRY);
                finish();

            }
        });

        // 双按钮布局
        mDoubleButtonLayout = view.findViewById(R.id.bt_login_clear_layout);
        mLoginButton = (Button) view.findViewById(R.id.bt_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Xiaomi account sync settings screen by action name, then closes this
                // flow with RESULT_CODE_CLOSE.
                Intent intent = new Intent("android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS");
                startActivity(intent);

                setResult(RESULT_CODE_CLOSE);
                finish();
            }
        });

        mClearIdentityAnonymousButton = (Button) view.findViewById(R.id.bt_clear_identity_anonymous);
        mClearIdentityAnonymousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the anonymous clear-identity page in HybridActivity and closes with
                // RESULT_CODE_CLOSE right away, without waiting for that page.
                HybridActivity.startHybrid(ResultFragment.this, IdentityConstants.URL_CLEAR_IDENTITY_ANONYMOUS, null, null);

                setResult(RESULT_CODE_CLOSE);
                finish();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null result counts as failure, so the failed icon, title and rescan button appear.
        boolean isSuccess = (mVerifyResult != null) && mVerifyResult.isSuccess();
        mIconImageView.setImageResource(isSuccess ? R.drawable.icon_success : R.drawable.icon_failed);
        mContentTitle.setText(isSuccess ? R.string.verify_identity_result_success : R.string.verify_identity_result_failed);
        mContentDesc.setText(getDescription());
        // Exactly one of Complete and Rescan is visible here; the branch below can hide Rescan as
        // well.
        mCompleteButton.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
        mRescanButton.setVisibility(isSuccess ? View.GONE : View.VISIBLE);

        // Identity bound to another account: rescan is hidden, and the login/clear button pair and
        // the login hint stub (inflated by becoming visible) are shown instead.
        if (mErrorCode == ErrorCode.IDENTITY_HAS_BOUND_OTHER) {
            mRescanButton.setVisibility(View.GONE);
            mDoubleButtonLayout.setVisibility(View.VISIBLE);
            mLoginHintStub.setVisibility(View.VISIBLE);
        } else if (mErrorCode == ErrorCode.XIAOMI_ID_HAS_BOUND_OTHER) {
            // The query runs asynchronously, so showHint first renders with the placeholder name
            // and onGetIdCardName redraws both texts later.
            queryIdentityInfo();
            showHint();
        }
    }

    private void showHint() {
        final String clearIdentityInfo = getString(R.string.clear_identity_info);
        String originalHint = getString(R.string.verify_identity_result_failed_hint_xiaomi_id_has_bound, mIdCardName, clearIdentityInfo);
        // Locates the link text inside the formatted hint; e.g. if it starts at index 12 and is 4
        // characters long, the span covers 12 up to 16.
        int start = originalHint.indexOf(clearIdentityInfo);
        int end = start + clearIdentityInfo.length();

        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(originalHint);
        // Clicking the link opens the clear-identity-info page and finishes without calling
        // setResult.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                HybridActivity.startHybrid(ResultFragment.this, IdentityConstants.URL_CLEAR_IDENTITY_INFO, null, null);
                finish();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Colors the link text, drops the underline and keeps a transparent background so
                // it reads as a plain blue link.
                ds.setColor(mContext.getResources().getColor(R.color.blue_text_link));
                ds.setUnderlineText(false);    //去掉下划线
                ds.bgColor = Color.TRANSPARENT;
            }
        };
        style.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan.
        mClearIdentityHint.setMovementMethod(LinkMovementMethod.getInstance());
        mClearIdentityHint.setText(style);
    }

    private void queryIdentityInfo() {

        mQueryIdentityRequest = new QueryIdentityRequest(new RequestCallback<IdentityResponse>() {
            @Override
            public void onResponse(IdentityResponse data) {
                LogUtils.d("queryIdentityInfo onResponse:" + data);
                // Only a successful response updates the name; a failed response or a request
                // error leaves "*" in place.
                if (data.isSuccess()) {
                    mIdCardName = data.getData().getIdCardName();
                    onGetIdCardName();
                }
            }

            @Override
            public void onFailed(ErrorInfo err) {
                LogUtils.e("queryIdentityInfo onFailed:" + err);
            }
        });

        HttpClient.getInstance(mContext).enqueue(mQueryIdentityRequest);

    }

    private void onGetIdCardName() {
        // Rebuilds both texts because each was formatted with the old name.
        mContentDesc.setText(getDescription());
        showHint();
    }

    /**
     * 获取对应认证错误码的文案
     */
    private String getDescription() {
        String desc;
        // The four request, system and network codes share the network-exception text. The two
        // image-detection codes share the reflected-light text. USER_INFO_NOT_MATCH uses the same
        // default text as any unlisted code.
        switch (mErrorCode) {
            case ErrorCode.REQUEST_PARAMS_ERROR:
            case ErrorCode.SYSTEM_SERVICE_EXCEPTION:
            case ErrorCode.INVALID_REQUEST:
            case ErrorCode.NETWORK_ERROR:
                desc = getString(R.string.verify_identity_result_failed_desc_network_exception);
                break;
            case ErrorCode.USER_INFO_NOT_MATCH:
                desc = getString(R.string.verify_identity_result_failed_desc_default);
                break;
            case ErrorCode.FRONT_DETECT_ERROR:
            case ErrorCode.BACK_DETECT_ERROR:
                desc = getString(R.string.verify_identity_result_failed_desc_reflected_light);
                break;
            case ErrorCode.IDENTITY_HAS_BOUND_OTHER:
                desc = getString(R.string.verify_identity_result_failed_desc_identity_has_bound);
                break;
            case ErrorCode.XIAOMI_ID_HAS_BOUND_OTHER:
                // Formatted with mIdCardName, so it reads "*" until the query returns.
                desc = getString(R.string.verify_identity_result_failed_desc_xiaomi_id_has_bound, mIdCardName);
                break;
            case ErrorCode.SUCCESS:
                desc = getString(R.string.verify_identity_result_success_desc);
                break;
            default:
                desc = getString(R.string.verify_identity_result_failed_desc_default);
                break;
        }

        return desc;
    }

}
