package com.garsatro.apdk.models;

/**
 * The outcome of an asset or icon download: the bytes and their version, or an error.
 */
public class AssetDownloadDTO {
    private boolean mError;
    private byte[] mData;
    private int mAssetVersion;

    public AssetDownloadDTO(boolean error, byte[] data, int assetVersion) {
        mError = error;
        mData = data;
        mAssetVersion = assetVersion;
    }

    public boolean isError() {
        return mError;
    }

    public byte[] getData() {
        return mData;
    }

    public int getAssetVersion() {
        return mAssetVersion;
    }
}
