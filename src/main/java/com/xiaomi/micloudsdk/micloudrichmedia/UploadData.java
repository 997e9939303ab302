/*
 * Holds upload bytes in memory. The constructor rejects a null or empty array and computes the
 * SHA-1 hex digest up front, throwing IOException if none is produced. getData then returns
 * successive slices from the shared offset.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import com.xiaomi.micloudsdk.utils.CloudCoder;

import java.io.IOException;

public class UploadData extends UploadEntity {
	private byte[] mData;

	public UploadData(byte[] data, String type, String ext)
			throws IOException {
		super(type, ext);
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException(
					"The data to be uploaded should not be null");
		}
		this.mData = data;

		mHexDigest = CloudCoder.getDataSha1Digest(this.mData);
		if (mHexDigest == null) {
			throw new IOException("Calculate file sha-1 digest error");
		}
	}

	@Override
	int getLength() {
		return mData.length;
	}

	@Override
	byte[] getData(int length) {
		final byte[] ret;

		if (mOffset < getLength()) {
			// Read more bytes, so copy all the left bytes
			if (length < getLength() - mOffset) {
				ret = new byte[length];
			} else {
				ret = new byte[getLength() - mOffset];
			}

			System.arraycopy(mData, mOffset, ret, 0, ret.length);
			mOffset += ret.length;
		} else {
			ret = null;
		}
		return ret;
	}
}
