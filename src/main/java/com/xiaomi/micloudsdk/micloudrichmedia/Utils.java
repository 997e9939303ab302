/*
 * Uploads and downloads rich media files for one user, choosing the upload chunk size from the
 * current network. An upload first sends a check request and returns its result when the server
 * already knows the file. Otherwise it sends chunks in a loop that reacts to the server's result
 * codes, while a connectivity receiver recomputes the chunk size for later chunks. A download
 * validates its arguments and the network, asks the server for a download descriptor, then fetches
 * the bytes through an mfs download request or hands the descriptor to the kss library. The cookie
 * and token used by every request stay null until updateToken sets them, so it has to run before
 * any request.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.kuaipan.kss.KssDef;
import cn.kuaipan.kss.implement.HttpClientProxyHelper;
import cn.kuaipan.kss.implement.KssDownloadFile;
import cn.kuaipan.kss.utils.KssUtility;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudParameterError;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.exception.FileTooLargeException;
import com.xiaomi.micloudsdk.exception.InvalidWritePositionException;
import com.xiaomi.micloudsdk.exception.RichmediaServerFailureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.DecoderException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one user's id, the cookie built from the token, and an optional url; the url goes
 * unchanged to the check, chunk and download-url requests.
 */
class Utils {

	// Upload chunk sizes in bytes; 0 means no usable network
	private static final int CHUNK_VALUE_0 = 0;
	/**
	 * 20 * 1024 = 20480 bytes, used for 2G and for any other unmatched mobile network class.
	 */
	private static final int CHUNK_VALUE_20 = 20 * 1024;
	/**
	 * 51200 bytes, used for metered Wi-Fi and for 3G or 4G mobile.
	 */
	private static final int CHUNK_VALUE_50 = 50 * 1024;
	/**
	 * 102400 bytes, used for any connected unmetered active network.
	 */
	private static final int CHUNK_VALUE_100 = 100 * 1024;

	/**
	 * Never null or empty, because the constructor rejects such an id.
	 */
	private String mUserId;

	/**
	 * Null until updateToken; passed to every request and to the kss proxy helper.
	 */
	private ExtendedAuthToken mExtAuthToken;

	private Context mContext;
	/**
	 * Created on the first upload and reused by later ones; registered only while an upload runs.
	 */
	private NetworkConnectivityChangedReceiver mNetworkConnectivityReceiver;
	/**
	 * Written by preDownload, by upload and by the receiver's onReceive. uploadFile reads it again
	 * for each chunk, so a network change during an upload resizes the chunks that follow.
	 */
	private int mCurrentUploadChunk;

	/**
	 * Set by updateToken through getCookies.
	 */
	private String mCookie;

	/**
	 * Null when the two-argument constructor is used.
	 */
	private String mUrl;

	private HttpClientProxyHelper mProxyHelper;

	/**
	 * Delegates with a null url.
	 */
	Utils(Context context, String userId) {
		this(context, userId, null);
	}
	
	/**
	 * Only userId is validated; a null or empty id throws IllegalArgumentException, and context
	 * and url are stored as given.
	 */
	Utils(Context context, String userId, String url) {
		if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException(
					"The userId and authtoken should not be null");
		}

		mUserId = userId;
		mContext = context;
		mUrl = url;
	}

	/**
	 * Rebuilds the cookie with the encrypted account name from the request environment as cUserId.
	 * When that name is empty, the cookie carries only the service token.
	 */
	void updateToken(ExtendedAuthToken token) {
		if (token == null) {
			throw new IllegalArgumentException(
					"The authtoken should not be null");
		}

        String cUserId = com.xiaomi.micloudsdk.request.utils.Request.getRequestEnv()
                .queryEncryptedAccountName();
        // getCookies ignores its userId argument, so only cUserId and the token shape the cookie.
        mCookie = getCookies(mUserId,cUserId, token.authToken);

    mExtAuthToken = token;
        // The kss proxy helper holds the token it was made with, so the next kss download makes
        // a new one.
        mProxyHelper = null;
	}

	/**
	 * Builds the request cookie from the service token and, when present, the cUserId.
	 */
	static String getCookies(String userId,String cUserId, String serviceToken) {
		// Example: token "abc" with cUserId "u1" gives "serviceToken=abc; cUserId=u1", and with a
		// null or empty cUserId gives "serviceToken=abc".
		StringBuilder builder = new StringBuilder();
		builder.append("serviceToken");
		builder.append("=");
		builder.append(serviceToken);
        if(!TextUtils.isEmpty(cUserId)) {
            builder.append("; cUserId");
            builder.append("=");
            builder.append(cUserId);
        }
		return builder.toString();
	}

	/**
	 * Produces a cookie without cUserId.
	 */
	static String getCookies(String userId, String authToken) {
	    return getCookies(userId,null,authToken);
    }

	/**
	 *
	 * @param userId
	 * @param fileId
	 * @param type
	 * @param toSave
	 * @return the download result
	 * @throws NetworkErrorException
	 * @throws IOException
	 * @throws RichmediaServerFailureException
	 */
    MicloudDownload.Result download2(String userId, String fileId,
            String type, File toSave) throws NetworkErrorException, IOException,
            RichmediaServerFailureException, CloudServerException, CloudParameterError, JSONException {

		// Throws before any request when an argument is empty, the type is unsupported or no
		// network is usable.
		preDownload(fileId, type);

		try {
			JSONObject data = getDownloadUrl2(fileId, type);
			if (data == null) {
				return MicloudDownload.Result.Error;
			}
			// MiXin 2.0 descriptors take this path even without an "mfs" key, because
			// getDownloadFileInfo reads their download fields from the top level.
			if (data.has("mfs") || MiCloudRichMediaSupportedFileType.isMiXin2(type)) {

				byte[] bytes = downloadFromMfs(data, type);
				// Without a download url or digest nothing was fetched.
				if (bytes == null) {
					return MicloudDownload.Result.Error;
				}
				// The whole payload is written in a single call, replacing any existing content of
				// toSave.
				OutputStream fos = new FileOutputStream(toSave);
				try {
					fos.write(bytes);
				} finally {
					fos.close();
				}
				return MicloudDownload.Result.OK;

			} else if (data.has("kss")) {
				// The kss library writes straight into toSave and its result code is mapped to a
				// Result.
				return downloadFromKss(userId, data, toSave);
			} else {
				return MicloudDownload.Result.Unsupported;
			}
		} catch (DecoderException e) {
			throw new IOException(e);
		} catch (IllegalBlockSizeException e) {
			throw new IOException(e);
		} catch (BadPaddingException e) {
			throw new IOException(e);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return MicloudDownload.Result.Error;
		}
	}

	/**
	 * Only the "mfs" key selects the mfs path here, and the type is not passed on, so the standard
	 * nested layout is assumed. Null is returned when there is no descriptor, when neither key is
	 * present, when kss does not report OK, or on a URISyntaxException.
	 */
	byte[] download2(String userId, String fileId, String type)
			throws NetworkErrorException, IOException,
			RichmediaServerFailureException, CloudServerException, CloudParameterError, JSONException {
		preDownload(fileId, type);

		try {
			JSONObject data = getDownloadUrl2(fileId, type);
			if (data == null) {
				return null;
			}

			if (data.has("mfs")) {
				return downloadFromMfs(data);
			} else if (data.has("kss")) {
				// kss can only write to a file, so the content goes through a cache file named
				// after the fileId.
				File tempFile = new File(mContext.getCacheDir() + File.separator + fileId);
				MicloudDownload.Result result = downloadFromKss(userId, data, tempFile);
				if (result == MicloudDownload.Result.OK) {
					InputStream is = null;
					try {
						is = new FileInputStream(tempFile);
						// The buffer is sized from available() and filled by a single read.
						byte[] content = new byte[is.available()];
						is.read(content);

						return content;
					} finally {
						if (is != null) {
							is.close();
						}
						// Runs after the read, whether it returned or threw, so the cache file is
						// removed either way.
						if (tempFile.exists()) {
							tempFile.delete();
						}
					}
				}
			}
		} catch (DecoderException e) {
			throw new IOException(e);
		} catch (IllegalBlockSizeException e) {
			throw new IOException(e);
		} catch (BadPaddingException e) {
			throw new IOException(e);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Also stores a chunk size, though downloads only use it to test whether any network is
	 * usable.
	 */
	private void preDownload(String fileId, String type)
			throws NetworkErrorException {
		if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(type)) {
			throw new IllegalArgumentException(
					"The download parameters should not be null");
		}else if(!MiCloudRichMediaSupportedFileType.isSupported(type)){
	        throw new IllegalArgumentException(String.format("The type %s is not supported", type));
		}

		mCurrentUploadChunk = getChunkSize(mContext);
		// Zero means getChunkSize found neither a connected active network nor a connected mobile
		// network.
		if (mCurrentUploadChunk == CHUNK_VALUE_0) {
			throw new NetworkErrorException("Network is not connected");
		}

	}

	/**
	 * A file already known to the server is not uploaded again; if the check
	 * finds it, its result is returned without the normal upload.
	 * @param file file to upload
	 * @return the upload result, or null when the file is null
	 * @throws IOException
	 * @throws FileTooLargeException
	 * @throws NetworkErrorException
	 * @throws RichmediaServerFailureException
	 */
	UploadResult upload(UploadEntity file, Collection<String> shareTo) throws IOException,
            FileTooLargeException, NetworkErrorException,
            RichmediaServerFailureException, CloudServerException, CloudParameterError {
		// A null entity is logged and returns null instead of throwing.
		if (file == null) {
			MiCloudRichMediaManager2.log("The file should not be null");
			return null;
		}

		mCurrentUploadChunk = getChunkSize(mContext);
    if (mCurrentUploadChunk == CHUNK_VALUE_0) {
			throw new NetworkErrorException("Network is not connected");
		}

        // Registered after the network check, so a NetworkErrorException leaves nothing
        // registered; the finally block unregisters on every exit after this point.
        registerConnectivityReceiver();
		try {
			// Opened here and closed in finally, so the check and every chunk request run against
			// an open entity.
			file.open();
            UploadResult result = getFileId(file, shareTo);
			// The file counts as already stored only when the check returns a fileId or a shareId;
			// when both are empty, a normal upload follows.
			if (result != null
					&& (!TextUtils.isEmpty(result.fileId) || !TextUtils
							.isEmpty(result.shareId))) {
				MiCloudRichMediaManager2.log("The file already exist:" + result);
				return result;
			}
			result = uploadFile(file, shareTo);
			if (result != null) {
				MiCloudRichMediaManager2.log("The file upload success:"
						+ result);
				return result;
			}

		} catch (JSONException e) {
			// These two failures are logged and swallowed, and control falls through to the
			// server-failure exception below.
			e.printStackTrace();
		} catch (InvalidWritePositionException e) {
			e.printStackTrace();
		} finally {
			file.close();

			unregisterConnectivityReceiver();
		}

		// Reached after a swallowed exception or a null result from uploadFile.
		throw new RichmediaServerFailureException(
				"Cloud server fails when upload files");
	}

	/**
	 * The loop itself never moves the offset; it ends when the entity's offset reaches its length,
	 * on a last-chunk success, on a thrown code, or on a break.
	 */
	private UploadResult uploadFile(UploadEntity file, Collection<String> shareTo) throws ClientProtocolException,
	        IOException, JSONException, InvalidWritePositionException,
	        FileTooLargeException, RichmediaServerFailureException, CloudServerException, CloudParameterError {
		UploadRequest request;
		JSONObject jsonObj;
		int currentChunkSize;
		int retry = 0;
		boolean firstChunk;
		boolean lastChunk;
		while (file.getOffset() < file.getLength()) {

			currentChunkSize = mCurrentUploadChunk;
			// The receiver can set the chunk size to 0 mid-upload, and this guard keeps the log's
			// division from throwing.
			if(currentChunkSize != CHUNK_VALUE_0) {
				MiCloudRichMediaManager2.log("Current chunk size is:" + currentChunkSize
						+ " the " + (file.getOffset() / currentChunkSize)
						+ " chunk");
			}

			// Both flags are read before the request is built, so they describe the chunk about to
			// be sent.
			firstChunk = file.isFirstChunk();
			lastChunk = file.isLastChunk(currentChunkSize);

			request = new UploadChunkRequest(file, lastChunk, currentChunkSize,
                    file.getOffset(), mUrl);
            if (shareTo != null && !shareTo.isEmpty()) {
                // For example, shareTo ["a", "b"] is sent as "a,b".
                String shareToValue = TextUtils.join(",", shareTo);
                request.addParam("shareTo", shareToValue);
            }

            jsonObj = request.request(mUserId, mExtAuthToken, mCookie);

			if (jsonObj == null) {
				throw new RichmediaServerFailureException(
						"Cloud service fails when upload file");
			}
			ResponseParameters response = ResponseParameters
					.parseResponse(jsonObj);

			// The retry counter only counts consecutive 80002 responses
			if (response.mCode != 80002) {
				retry = 0;
			}
			// For the first chunk of a multi-chunk file, the server's tmpid and hosting server are
			// stored on the entity for later chunks. A file that fits in one chunk is both first
			// and last and returns here, and middle chunks just continue the loop.
			if (response.mCode == 0) {
				if (firstChunk && !lastChunk) {
					file.mTempId = response.mData.optString("tmpid", null);
					file.mHostingServer = response.mData.optString(
							"_hostingserver", null);
					if (TextUtils.isEmpty(file.mTempId)
							|| TextUtils.isEmpty(file.mHostingServer)) {
						throw new IllegalStateException(
								"Server error: The first chunk's response does not contain the tempid or hosting server");
					}

				} else if (lastChunk) {
                    return UploadResult.fromJson(response.mData);
                }
			} else if (response.mCode == 80005) {
				// Code 80005 restarts the upload from the entity's reset offset.
				file.resetOffset();
			} else if (response.mCode == 80002) {

				// Trace: the first three consecutive 80002 responses each pause and raise retry to
				// 1, 2 and 3. A fourth sees retry == 3 and breaks, so there are at most four
				// attempts with three pauses.
				if (retry == 3) {
					break;
				}

				try {
					Thread.sleep(Request.HTTP_REQUEST_DELAY_MS);
					// The counter only advances once the full pause has elapsed; an interrupted
					// sleep keeps the interrupt and ends the upload.
					retry++;
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			} else if (response.mCode == 80001) {
				throw new IOException("The file digest error");
			} else if (response.mCode == 80003) {
				throw new InvalidWritePositionException(
						"Can't write file at offset:" + file.getOffset());
			} else if (response.mCode == 80004) {
				throw new FileTooLargeException("The file size:"
						+ file.getLength() + " exceeds the limit");
			} else if (response.mCode == 10008) {
				// Any other code is ignored and the loop goes on.
				throw new CloudParameterError(response.mDescription);
			}
		}
		// Reached when the loop ends without a last-chunk success, including after the 80002
		// retries run out or their pause is interrupted.
		throw new IOException("Read file error");
	}

	/**
	 * A code 0 returns the parsed result even when its ids are empty, and upload treats that as
	 * not yet stored. For MiXin 2.0 types the tmpid and hosting server are also stored on the
	 * entity. Code 10008 throws CloudParameterError, and a null response or any other code throws
	 * a server failure.
	 */
	UploadResult getFileId(UploadEntity file, Collection<String> shareTo)
			throws ClientProtocolException, IOException, JSONException,
			RichmediaServerFailureException, CloudServerException, CloudParameterError {
        MiCloudRichMediaManager2.log("Current chunk size is:"
                + mCurrentUploadChunk);
        CheckRequest request = new CheckRequest(file, mUrl);
        if (shareTo != null && !shareTo.isEmpty()) {
            String shareToValue = TextUtils.join(",", shareTo);
            request.addParam("shareTo", shareToValue);
        }
        JSONObject jsonObj = request.request(mUserId, mExtAuthToken, mCookie);

		if (jsonObj != null) {
			ResponseParameters response = ResponseParameters
					.parseResponse(jsonObj);
        if (response.mCode == 0) {
            if (MiCloudRichMediaSupportedFileType.isMiXin2(file.getType())) {
					file.setTempId(response.mData.optString("tmpid", null));
					file.setHostingServer(response.mData.optString(
							"_hostingserver", null));
                }
            return UploadResult.fromJson(response.mData);
            } else if (response.mCode == 10008) {
                throw new CloudParameterError(response.mDescription);
            }
        }

        throw new RichmediaServerFailureException(
                "Cloud service error in check file exits");
    }

    private static boolean isWifi(Context context) {
        // When there is no active network the type is -1, which never matches TYPE_WIFI.
        return getActiveNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    private static int getActiveNetworkType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            // -1 marks a missing service or no active network.
            return -1;
        }

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null ? info.getType() : -1;
    }

    // Picks the upload chunk size from the current network; 0 when no network is usable
    private int getChunkSize(Context context) {
        // Trace: a connected unmetered network gives 102400 and metered Wi-Fi gives 51200. Any
        // other case checks the mobile network: 2G gives 20480, 3G or 4G gives 51200, another
        // class gives 20480, and a missing or unconnected mobile network gives 0.
        int value = CHUNK_VALUE_0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (!connectivityManager.isActiveNetworkMetered()) {
                return CHUNK_VALUE_100;
            } else {
                // metered wifi
                if (isWifi(context)) {
                    return CHUNK_VALUE_50;
                }
            }
        }
        // A metered non-Wi-Fi active network also lands here, so a metered 3G connection yields
        // 51200.
        networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo == null) {
            value = CHUNK_VALUE_0;
        } else {
            NetworkInfo.State state = networkInfo.getState();
            if (NetworkInfo.State.CONNECTED == state) {
                KssDef.NetState netState = KssUtility.getNetworkClass(context);
                if (netState == KssDef.NetState.MN2G) {
                    value = CHUNK_VALUE_20;
                } else if (netState == KssDef.NetState.MN3G
                        || netState == KssDef.NetState.MN4G) {
                    value = CHUNK_VALUE_50;
                } else {
                    value = CHUNK_VALUE_20;
                }
            } else {
                value = CHUNK_VALUE_0;
            }
        }

        return value;
    }

	private JSONObject getDownloadUrl2(String fileId, String type)
			throws NetworkErrorException, JSONException,
			RichmediaServerFailureException, CloudServerException, CloudParameterError {
		// Code 0 with data returns the descriptor, code 10008 throws CloudParameterError, and a
		// null response, missing data or any other code throws a server failure.
		DownloadUrlRequest request = new DownloadUrlRequest(fileId, type, mUrl);
		JSONObject jsonObj = request.request(mUserId, mExtAuthToken, mCookie);
		if (jsonObj != null) {
			ResponseParameters response = ResponseParameters
					.parseResponse(jsonObj);
		if (response.mCode == 0 && response.mData != null) {
			JSONObject data;
			String idKey;
			// MiXin 2.0 answers hold an array whose first element carries a shareId, while other
			// types hold one object carrying a fileId.
			if (MiCloudRichMediaSupportedFileType.isMiXin2(type)) {
				JSONArray array = response.mData.getJSONArray("data");
					// An empty array throws JSONException here.
					data = array.getJSONObject(0);
					idKey = "shareId";
				} else {
					data = response.mData.getJSONObject("data");
					idKey = "fileId";
			}
			if (data != null) {
				String serverFileId = data.optString(idKey, null);
				// A missing id reads as null and never equals the non-empty fileId that
				// preDownload requires, so it throws.
				if (!TextUtils.equals(fileId, serverFileId)) {
						throw new RichmediaServerFailureException(
								String.format("The local fileId is not accord with server fileId"));
					}
				} else {
					MiCloudRichMediaManager2
							.log(String
									.format("The local fileId %s unable to obtain the download",
											fileId));
					return null;
				}
				return data;
        } else if (response.mCode == 10008) {
			throw new CloudParameterError(response.mDescription);
			}
		}
        throw new RichmediaServerFailureException(
        "Cloud service error on getDownloadUrl for " + fileId);
	}

	private byte[] downloadFromMfs(JSONObject data)
			throws JSONException, IllegalBlockSizeException,
			BadPaddingException, IOException, RichmediaServerFailureException,
			DecoderException, CloudServerException {
		// A null type selects the standard layout with fields nested under "mfs".
		return downloadFromMfs(data, null);
	}

	private byte[] downloadFromMfs(JSONObject data, String type)
			throws JSONException, IllegalBlockSizeException,
			BadPaddingException, IOException, RichmediaServerFailureException,
			DecoderException, CloudServerException {
		DownloadFileInfo info = getDownloadFileInfo(data, type);
		byte[] bytes = null;
		// Without both a url and a digest no request is made and null is returned, which callers
		// map to Error or null.
		if (info.tmpUrl != null && info.fileSha1 != null) {
			DownloadRequest request = new DownloadRequest(info.tmpUrl,
					info.ckey, info.fileSha1, true);
			bytes = request.download(mContext, mUserId, mExtAuthToken, mCookie);
		}

		return bytes;
	}

	private DownloadFileInfo getDownloadFileInfo(JSONObject data)
			throws JSONException {
		return getDownloadFileInfo(data, null);
	}

	/**
	 * Missing fields stay null; a non-MiXin 2.0 descriptor without an "mfs" object throws
	 * JSONException.
	 */
	private DownloadFileInfo getDownloadFileInfo(JSONObject data, String type)
			throws JSONException {
		// MiXin 2.0 data carries the download fields directly, others under "mfs"
		JSONObject mfs;
		String urlKey;
		if (MiCloudRichMediaSupportedFileType.isMiXin2(type)) {
			mfs = data;
			urlKey = "downloadurl";
		} else {
			mfs = data.getJSONObject("mfs");

			urlKey = "tmpUrl";
		}

		DownloadFileInfo info = new DownloadFileInfo();
		if (mfs != null) {
			info.tmpUrl = mfs.optString(urlKey, null);
			info.ckey = mfs.optString("ckey", null);
			// The fileId is always read from the outer descriptor, even when the other fields come
			// from "mfs".
			info.fileId = data.optString("fileId",null);
			info.fileSha1 = mfs.optString("fileSha1", null);
		}
		return info;
	}

	private MicloudDownload.Result downloadFromKss(String userId,
			JSONObject data, File toSave) throws IllegalBlockSizeException,
			BadPaddingException, JSONException, IOException,
			URISyntaxException, CloudServerException {
		// Created on the first kss download after a token update and reused until the next, with
		// the userId and token of that call.
		if (mProxyHelper == null) {
			try {
				mProxyHelper = KssDownloadFile.getDownloadProxyHelper(
						mContext, userId, mExtAuthToken);
			} catch (CloudServerException e) {
				// Rethrown with only the status code, so the original message and cause are not
				// carried along.
				throw new CloudServerException(e.getStatusCode());
			}
		}
		KssDownloadFile downloadFile = new KssDownloadFile();
		KssDef.KssAPIResult result = downloadFile.downloadFile(mContext, mProxyHelper, null, data, toSave);
		return MicloudDownload.getResult(result);
	}

	/**
	 * Plain holder filled by getDownloadFileInfo; any field absent from the descriptor stays null.
	 */
	private class DownloadFileInfo {
		public String tmpUrl;
		public String ckey;
		public String fileSha1;
		public String fileId;
	}

	/**
	 * Returns null unless both url and digest are non-empty. No ckey or cookie is sent, and every
	 * checked failure from the request except CloudServerException is rethrown as IOException.
	 */
	public byte[] downloadFromPublicUrl(String url, String fileSha1)
			throws IOException, CloudServerException {
		byte[] bytes = null;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileSha1)) {
	            DownloadRequest request = new DownloadRequest(url,
                    null, fileSha1);
	            try {
                bytes = request
                        .download(mContext, mUserId, mExtAuthToken, null, false);
	            } catch (DecoderException e) {
	                throw new IOException(e);
	            } catch (IllegalBlockSizeException e) {
	                throw new IOException(e);
	            } catch (BadPaddingException e) {
	                throw new IOException(e);
				} catch (RichmediaServerFailureException e) {
					throw new IOException(e);
	            }
	        }

		return bytes;
	}

	/**
	 * The same receiver instance is reused on every registration, with a fresh filter for
	 * connectivity changes.
	 */
	private void registerConnectivityReceiver() {
		MiCloudRichMediaManager2.log("Register network connectivity changed receiver");
		if (mNetworkConnectivityReceiver == null) {
			mNetworkConnectivityReceiver = new NetworkConnectivityChangedReceiver();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkConnectivityReceiver, intentFilter);
	}

	/**
	 * Called only from upload's finally block, after registerConnectivityReceiver has run in the
	 * same call.
	 */
	private void unregisterConnectivityReceiver() {
		MiCloudRichMediaManager2.log("Unregister network connectivity changed receiver");
		mContext.unregisterReceiver(mNetworkConnectivityReceiver);
	}

	/**
	 * Recomputes the shared chunk size on every connectivity broadcast, which can set it to 0
	 * while chunks are still being sent.
	 */
	private class NetworkConnectivityChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mCurrentUploadChunk = getChunkSize(context);
		}
	}


}
