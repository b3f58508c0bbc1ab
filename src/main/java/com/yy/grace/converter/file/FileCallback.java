/*
 * Adds progress reports and a cancel query to the ordinary call callback.
 */
package com.yy.grace.converter.file;

import com.yy.grace.Callback;

/**
 * A callback that also hears the download's progress and can stop it.
 */
public interface FileCallback<T> extends Callback<T> {

  void onProgress(long currentSize, long totalSize);

  boolean isCancel();
}
