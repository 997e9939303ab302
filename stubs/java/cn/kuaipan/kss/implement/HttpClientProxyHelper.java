// Stands in for the KSS transfer SDK's HttpClientProxyHelper: the account a KSS download is made
// for, given as the request cookie.
package cn.kuaipan.kss.implement;

public class HttpClientProxyHelper {
    private final String mCookie;

    public HttpClientProxyHelper(String userId, String serviceToken) {
        mCookie = "userId=" + userId + "; serviceToken=" + serviceToken;
    }

    public String getCookie() {
        return mCookie;
    }
}
