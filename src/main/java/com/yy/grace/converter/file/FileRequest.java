/*
 * Saves a response body to disk and can resume a download that was cut off. The static helpers
 * work out a temp file from the URL and the target path, in the external cache when the target is
 * on external storage and in the internal cache otherwise, so downloadRange can report how many
 * bytes are already held before the request goes out. The constructor creates the target and temp
 * files. handleResponse then checks the range headers, appends to or truncates the temp file,
 * reports progress and honours cancels, and finally renames the temp file over the target. A
 * cancelled or failed read leaves the temp file in place, so its length becomes the next resume
 * offset.
 */
package com.yy.grace.converter.file;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Grace;
import com.yy.grace.ResponseBody;
import com.yy.grace.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

/**
 * 文件下载请求
 *
 */
public class FileRequest<T> {
  private static final String TAG = "FileRequest";
  /**
   * This is the final destination. It is created empty up front, so it exists before any byte
   * arrives.
   */
  private final File mStoreFile;
  /**
   * Received bytes go here first, and its length is the resume offset.
   */
  private final File mTemporaryFile;
  private final Call<T> mCall;
  private final ResponseBody mResponseBody;
  private final AbstractResponse mResponse;
  /**
   * This is set only when the callback passed in is a FileCallback; otherwise progress reports and
   * cancels from the callback side are skipped.
   */
  private FileCallback<File> mFileCallback = null;

  /**
   * The check is a plain prefix match of the path string against the external storage root; a null
   * path gives false.
   */
  public static boolean isExternalFile(String storeFilePath) {
    File file = Environment.getExternalStorageDirectory();
    if (storeFilePath != null) {
      return storeFilePath.startsWith(file.getAbsolutePath());
    }
    return false;
  }

  /**
   * Creates the target and temp files as a side effect and returns the temp file length. For
   * example, it returns 4096 after a download cut off at 4096 bytes, and 0 for a freshly created
   * temp file.
   */
  public static long downloadRange(String storeFilePath, String url) {
    createNewFile(storeFilePath);
    File temporaryFile = createTmpFile(storeFilePath, url);
    return temporaryFile.exists() ? temporaryFile.length() : 0;
  }

  /**
   * Creates any missing parent folders, then an empty file if none exists. A failure is only
   * printed, so the returned File may not exist.
   */
  private static File createNewFile(String storeFilePath) {
    File storeFile = new File(storeFilePath);
    File folder = storeFile.getParentFile();
    if (folder != null && !folder.exists()) {
      folder.mkdirs();
    }
    if (!storeFile.exists()) {
      try {
        storeFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return storeFile;
  }

  /**
   * The external cache is used only for external targets and only when the context returns one;
   * every other case falls back to the internal cache.
   */
  private static String getCacheDir(String storePath) {
    if (isExternalFile(storePath)) {
      File externalFile = Grace.getContext().getExternalCacheDir();
      if (externalFile != null) {
        return externalFile.getAbsolutePath();
      }
    }
    return Grace.getContext().getCacheDir().getAbsolutePath();
  }

  /**
   * The path is <cache>/download/<id>_temp.tmp, with the id taken from the URL and target path.
   * downloadRange and the constructor call this with the same inputs, so both work on the same
   * temp file.
   */
  private static File createTmpFile(String storeFilePath, String url) {
    int downloadId = DownloadUtils.INSTANCE.generateId(url, storeFilePath);
    String dir = getCacheDir(storeFilePath);

    String path = dir + "/download/" + downloadId + "_temp.tmp";
    return createNewFile(path);
  }

  public FileRequest(Call<T> call, ResponseBody value, Callback<T> callback, AbstractResponse abstractResponse) {
    mCall = call;
    mResponseBody = value;
    mResponse = abstractResponse;
    if (callback instanceof FileCallback) {
      mFileCallback = (FileCallback) callback;
    }
    // An empty or null target path is rejected before any file is touched.
    final String storeFilePath = call.request().filePath();
    if (TextUtils.isEmpty(storeFilePath)) {
      throw new RuntimeException("File path is null");
    }
    mStoreFile = createNewFile(storeFilePath);
    mTemporaryFile = createTmpFile(storeFilePath, mCall.request().url().toString());
    // createTmpFile has already tried to create the file; this is a second attempt whose result is
    // only logged.
    if (!mTemporaryFile.exists()) {
      try {
        boolean isSuccess = mTemporaryFile.createNewFile();
        Grace.getILog().i(TAG, "create temp file isSuccess " + isSuccess);
      } catch (IOException e) {
        Grace.getILog().i(TAG, "create temp file exception " + e);
      }
    }
    Grace.getILog().i(TAG, "create file origin exist " + mStoreFile.exists() + " temp exist " + mTemporaryFile.exists());
  }

  //由于存在断点续传 所以需要特殊解析一下响应体
  public T handleResponse() throws IOException {
    // A non-positive length means the header is absent; then the size-match shortcut below is
    // skipped.
    long fileSize = mResponseBody.contentLength();
    if (fileSize <= 0) {
      Log.d(TAG, "Response doesn't present Content-Length!");
    }
    long downloadedSize = mTemporaryFile.length();
    boolean isSupportRange = isSupportRange(mResponse);

    // For example, if the temp file holds 1000 bytes and the body is 500, fileSize becomes 1500
    // and the expected Content-Range prefix is "bytes 1000-".
    if (isSupportRange) {
      //如果支持断点续传，总长度为之前长度加上contentLength
      fileSize += downloadedSize;
      final String realRangeValue = getHeader(mResponse, "Content-Range");
      if (!TextUtils.isEmpty(realRangeValue)) {
        //bytes StartByte-EndByte/TotalLength
        // The reply must start where the temp file ends; else the temp file is removed and the
        // download fails, so that the next one starts from 0.
        final String assumeRangeValue = "bytes " + downloadedSize + "-";
        if (TextUtils.indexOf(realRangeValue, assumeRangeValue) == -1) {
          mResponseBody.close();
          mTemporaryFile.delete();
          throw new IOException("The Content-Range Header is invalid Assume[" + assumeRangeValue
              + "] vs Real[" + realRangeValue + "], removed the temporary file ["
              + mTemporaryFile + "].");
        }
      }
    }
    //若存在文件大小一致 则不重新下载
    if (fileSize > 0 && mStoreFile.length() == fileSize) {
      // When range is supported, the total includes the bytes already in the temp file, so a
      // target of exactly that size counts as complete. The body is closed unread, the temp file
      // is dropped, and full progress is reported once.
      Grace.getILog().i(TAG, "file is exist");
      mResponseBody.close();
      mTemporaryFile.delete();
      if (mFileCallback != null) {
        mFileCallback.onProgress(fileSize, fileSize);
      }
      return (T) mStoreFile;
    }
    Grace.getILog().i(TAG,
            "file Download Start! Temp: %s %d Dest: %d \n Range:%d ",
        mTemporaryFile.getAbsolutePath(),
        mTemporaryFile.length(),
        mStoreFile.length(),
        downloadedSize);
    //若存在部分已经下载内容 则把RandomAccessFile指针移动至断点处
    final RandomAccessFile tmpFileRaf = new RandomAccessFile(mTemporaryFile, "rw");
    // Without range support the server sends the whole file, so the temp file is truncated and the
    // count restarts at zero; with it, writing continues at the old end.
    if (isSupportRange) {
      tmpFileRaf.seek(downloadedSize);
    } else {
      tmpFileRaf.setLength(0L);
      downloadedSize = 0;
    }
    InputStream in = mResponseBody.byteStream();
    try {
      // Wrap in a GZIP decoder only if the header says gzip and the stream is not already a
      // GZIPInputStream, so the body is never decoded twice.
      if (isGzipContent(mResponse) && !(in instanceof GZIPInputStream)) {
        in = new GZIPInputStream(in);
      }
      // The body is read in 6 KB chunks, and progress is reported once per chunk as cumulative
      // bytes against fileSize.
      byte[] buffer = new byte[6 * 1024];
      int offset;
      while ((offset = in.read(buffer)) != -1) {
        tmpFileRaf.write(buffer, 0, offset);
        downloadedSize += offset;
        //进度回调
        if (mFileCallback != null && !mFileCallback.isCancel()) {
          mFileCallback.onProgress(downloadedSize, fileSize);
        }
        //取消请求
        if (mCall.isCanceled()) {
          Grace.getILog().i(TAG, "file download cancel!");
          throw new IOException("Canceled");
        }
        // A cancel from the callback cancels the call; the download fails on the next chunk, after
        // that chunk is written.
        if (mFileCallback != null && mFileCallback.isCancel()) {
          mCall.cancel();
        }
      }
    } finally {
      // The input, the body and the file handle are all closed on success, cancel or error; the
      // temp file itself is kept.
      Utils.closeQuietly(in);
      mResponseBody.close();
      Utils.closeQuietly(tmpFileRaf);
    }
    Grace.getILog().i(TAG, "file Download Finish! Temp: %s %d Dest: %d",
        mTemporaryFile.getAbsolutePath(), mTemporaryFile.length(), mStoreFile.length());

    //下载结束 重命名临时文件
    if (mTemporaryFile.renameTo(mStoreFile)) {
      Grace.getILog().i(TAG, "temp file rename success! ");
      mTemporaryFile.delete();
      return (T) mStoreFile;
    } else {
      Grace.getILog().i(TAG, "temp file rename fail!");
      // Rename fail! Try to delete the target file, then rename again.
      if (mStoreFile.exists()) {
        // This is reached only when the first rename failed; the existing target is removed so the
        // second rename can take its place.
        mStoreFile.delete();
      }
      Grace.getILog().i(TAG, "temp file rename again!");
      if (mTemporaryFile.renameTo(mStoreFile)) {
        Grace.getILog().i(TAG, "temp file rename again success!");
        mTemporaryFile.delete();
        return (T) mStoreFile;
      }
      Grace.getILog().i(TAG, "temp file rename again fail!");
    }

    // This is reached only when both renames fail.
    throw new IOException("Can't rename the download temporary file!");
  }

  /**
   * Returns true if Accept-Ranges is exactly "bytes" or Content-Range starts with "bytes". A plain
   * full reply has neither, so the download restarts from zero.
   */
  public static boolean isSupportRange(AbstractResponse response) {
    //是否支持断点续传
    if (TextUtils.equals(getHeader(response, "Accept-Ranges"), "bytes")) {
      return true;
    }
    String value = getHeader(response, "Content-Range");
    if (value != null && value.startsWith("bytes")) {
      return true;
    }
    return false;
  }

  public static String getHeader(AbstractResponse response, String key) {
    return response.header(key);
  }

  /**
   * Only an exact "gzip" value counts; a list such as "gzip, br" does not match.
   */
  public static boolean isGzipContent(AbstractResponse response) {
    // 返回"Content-Encoding: gzip"的类型
    return TextUtils.equals(getHeader(response, "Content-Encoding"), "gzip");
  }
}
