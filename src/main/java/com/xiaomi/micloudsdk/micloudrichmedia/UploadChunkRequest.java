/*
 * Uploads one chunk of an upload entity as a multipart POST whose signed parameters travel in the
 * query string. getParams builds the encoded parameters, getBaseUrl picks the endpoint path,
 * getConn adds the multipart headers, and request writes the chunk body encoded with this
 * request's ckeyhint. Each body write reads the next chunk from the entity and advances its shared
 * read offset, so sendDataInRedirect first rewinds that offset to resend the same bytes. I/O, JSON
 * and cipher failures are printed and yield null, while server-coded HTTP errors are thrown.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import android.text.TextUtils;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.utils.CloudCoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class UploadChunkRequest extends UploadRequest {
	private static final int BUFFER_SIZE = 5 * 1024;

	private boolean mIsLastChunk = false;
	private int mChunkLength;
	private String mCkeyHint;
	/**
	 * Offset sent to the server as a parameter; the entity's own mOffset is the read cursor and is
	 * separate from this value.
	 */
	private int mOffset;

	public UploadChunkRequest(UploadEntity file, boolean isLastChunk,
	                          int chunkLength, int offset) {
		this(file, isLastChunk, chunkLength, offset, null);
	}

	public UploadChunkRequest(UploadEntity file, boolean isLastChunk,
	                          int chunkLength, int offset, String baseUrl) {
		super(file);
		this.mIsLastChunk = isLastChunk;
		this.mChunkLength = chunkLength;
		// The same random value is sent as the ckeyhint parameter and used as the key for
		// encodeStream on the body, so the first send and a redirect resend encode with one key.
		this.mCkeyHint = UUID.randomUUID().toString();
		this.mOffset = offset;
		// Stays null when the four-argument constructor is used.
		this.mUrl = baseUrl;
	}

	@Override
	protected List<NameValuePair> getParams(String security)
			throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Encode the file type
		params.add(new BasicNameValuePair("type", CloudCoder.encodeString(
				security, mFile.getType(), "UTF-8")));
		params.add(new BasicNameValuePair("ckeyhint", CloudCoder.encodeString(
				security, mCkeyHint, "ASCII")));
		// Non-first chunks and every mixin2 chunk must carry the temp id
		// and hosting server of the upload.
		if (!mFile.isFirstChunk() || MiCloudRichMediaSupportedFileType.isMiXin2(mFile.getType())) {
			// The check runs before any tmpid or offset parameter is added, so a failing chunk
			// never reaches the network.
			if (TextUtils.isEmpty(mFile.getTempId()) || TextUtils.isEmpty(mFile.getHostingServer())) {
				throw new IllegalArgumentException(
						"The tempid or hosting server should not be null " +
								"for the non first chunk or mixin2");
			}

			params.add(new BasicNameValuePair("tmpid", CloudCoder.encodeString(
					security, mFile.getTempId(), "ASCII")));
			// The hosting server is the only value passed without CloudCoder encoding.
			params.add(new BasicNameValuePair("_hostingserver", mFile.getHostingServer()));
			// The offset is needed
			params.add(new BasicNameValuePair("offset", CloudCoder.encodeString(
					security, String.valueOf(mOffset), "UTF-8")));
		}
		// The last upload chunk trunk
		if (mIsLastChunk) {
			// Mark this chunk as the last one
			params.add(new BasicNameValuePair("st", CloudCoder.encodeString(
					security, String.valueOf(2), "UTF-8")));
			// Encode the extension
			params.add(new BasicNameValuePair("ext", CloudCoder.encodeString(
					security, mFile.getExt(), "UTF-8")));
			// Encode the digest.
			params.add(new BasicNameValuePair("digest",
					CloudCoder.encodeString(security, mFile.getHexDigest(), "UTF-8")));
		} else {
			// st is 1 for a middle chunk and 2 for the last, and only the last also carries ext
			// and digest.
			params.add(new BasicNameValuePair("st", CloudCoder.encodeString(
					security, String.valueOf(1), "UTF-8")));
		}
		return params;
	}

	@Override
	protected String getBaseUrl() {
		String ret = super.getBaseUrl();
		// Mixin2 types always post to "/upload", while other types add "/more" only after the
		// first chunk.
		if (MiCloudRichMediaSupportedFileType.isMiXin2(
				mFile.getType())) {
			ret += "/upload";
		} else {
			ret += mFile.isFirstChunk() ? "" : "/more";
		}

		return ret;
	}

	@Override
	protected HttpURLConnection getConn(String url, String cookie, int redirectCount)
			throws CloudServerException {
		final HttpURLConnection conn = super.getConn(url, cookie, redirectCount);
		if (conn != null) {
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The boundary "*****" must match the delimiters written in request and
			// sendDataInRedirect.
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=*****");
		}
		return conn;
	}

	@Override
	public JSONObject request(String userId, ExtendedAuthToken authToken, String cookie)
			throws CloudServerException {
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		BufferedReader br = null;
		JSONObject resultObj = null;

		try {
			final List<NameValuePair> params = getParamsWithSignature(
					authToken.security, userId);
			final String suffix = URLEncodedUtils.format(params, "UTF-8");
			final String baseUrl = getBaseUrl();
			// The base URL is used as a format pattern with userId as its argument.
			final String targetUrl = String.format(baseUrl, userId);

			conn = getConn(getTargetUrl(targetUrl, suffix), cookie, 0);
			if (conn == null) {
				// Returning here happens before any chunk is read, so the entity offset is left
				// unchanged.
				return null;
			}
			conn.connect();
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition:form-data;name=\"uploadfile0\";filename=\"uploadfile0\"\r\n");
			dos.writeBytes("\r\n");

			// Encode the stream here!!!
			final byte[] data = mFile.getData(mChunkLength);
			// getData advances the entity offset by the bytes it returns, which is what
			// sendDataInRedirect later undoes.
			dos.write(CloudCoder.encodeStream(mCkeyHint, data));
			dos.writeBytes("\r\n--*****--\r\n");
			dos.flush();

			final int resp = conn.getResponseCode();
			if (resp == HttpURLConnection.HTTP_OK) {
				// A redirect hop that fails without a server error code gives no body.
				final String body = connect(conn, authToken, cookie, 0);
				if (body != null) {
					resultObj = new JSONObject(body);
				}
			} else if (CloudServerException.isMiCloudServerException(resp)) {
				// Server-coded errors propagate to the caller, but the finally block still closes
				// the stream and disconnects.
				throw new CloudServerException(resp, conn);
			} else {
				// Any other status is only logged, and the method returns null.
				MiCloudRichMediaManager2.log(String.format(
						"The responsed message is %s, code is %d",
						conn.getResponseMessage(), resp));
			}
		} catch (IOException e) {
			// Failures here are printed rather than thrown, so the caller sees only a null result.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}

		return resultObj;
	}

	@Override
	protected void sendDataInRedirect(HttpURLConnection conn)
			throws IOException, IllegalBlockSizeException, BadPaddingException {
		// Uses the same multipart framing as request, because the redirected connection needs the
		// full body again.
		final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.writeBytes("--*****\r\n");
		dos.writeBytes("Content-Disposition:form-data;name=\"uploadfile0\";filename=\"uploadfile0\"\r\n");
		dos.writeBytes("\r\n");

		// Encode the stream here!!!
		// Rewind to the start of the chunk that was already read
		if (mFile.mOffset == mFile.getLength()) {
			final int lastChunkLength = mFile.getLength() % mChunkLength;
			mFile.mOffset -= lastChunkLength == 0 ? mChunkLength : lastChunkLength;
		} else {
			mFile.mOffset -= mChunkLength;
		}
		final byte[] data = mFile.getData(mChunkLength);
		dos.write(CloudCoder.encodeStream(mCkeyHint, data));
		dos.writeBytes("\r\n--*****--\r\n");
		dos.flush();
	}
}
