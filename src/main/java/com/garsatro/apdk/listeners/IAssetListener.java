/*
 * Callback that receives the outcome of an asset download.
 */
package com.garsatro.apdk.listeners;

import com.garsatro.apdk.models.AssetDownloadDTO;

public interface IAssetListener {
    void onComplete(AssetDownloadDTO assetInfo);
}
