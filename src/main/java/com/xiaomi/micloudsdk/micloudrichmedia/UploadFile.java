/*
 * Backs an upload with a file on disk whose SHA-1 digest is computed at construction. Call open
 * before reading, since while the file handle is null getLength returns 0 and getData returns
 * null. close releases the handle and resets it to null, so open can be called again.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import android.text.TextUtils;

import com.xiaomi.micloudsdk.utils.CloudCoder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class UploadFile extends UploadEntity {
	private String mFilePath;
	private RandomAccessFile mFile;

	public UploadFile(String filePath, String type, String ext)
			throws IOException {
		super(type, ext);
		if (TextUtils.isEmpty(filePath)) {
			throw new IllegalArgumentException(
					"The upload file parameters should not be null");
		}
		this.mFilePath = filePath;

		mHexDigest = CloudCoder.getFileSha1Digest(mFilePath);
		if (mHexDigest == null) {
			throw new IOException("Calculate file sha-1 digest error");
		}
	}

	@Override
	byte[] getData(int length) throws IOException {
		final byte[] ret;
		if (mFile != null && mOffset < mFile.length()) {
			// Read more bytes, so copy all the left bytes
			if (length < getLength() - mOffset) {
				ret = new byte[length];
			} else {
				ret = new byte[getLength() - mOffset];
			}
			// Seeking on every call keeps reads in step with mOffset, which a redirect resend can
			// move backwards.
			mFile.seek(mOffset);
			mFile.read(ret);
			mOffset += ret.length;
		} else {
			ret = null;
		}
		return ret;
	}

	@Override
	int getLength() throws IOException {
		// The file length is cast to int, so the offsets and slice sizes used here are int values.
		return mFile == null ? 0 : (int) mFile.length();
	}

	@Override
	void close() throws IOException {
		if (mFile != null) {
			mFile.close();
		}

		mFile = null;
	}

	@Override
	void open() throws IOException {
		mFile = new RandomAccessFile(mFilePath, "r");
	}
}
