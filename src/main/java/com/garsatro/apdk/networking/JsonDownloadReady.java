package com.garsatro.apdk.networking;

import org.jetbrains.annotations.Nullable;

/**
 * Receives a parsed server answer, or null when there was none that could be parsed.
 */
public interface JsonDownloadReady<T> {
    void onResponse(@Nullable T result);
}
