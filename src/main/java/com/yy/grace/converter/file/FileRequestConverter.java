/*
 * Before a File download is sent, gets from FileRequest the number of bytes already in the temp
 * file and rebuilds the request with "Range: bytes=N-" and "Accept-Encoding: identity". For
 * example, the header reads bytes=4096- after a partial download.
 */
package com.yy.grace.converter.file;

import androidx.annotation.Nullable;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Converter;
import com.yy.grace.Grace;
import com.yy.grace.Request;

import java.io.IOException;

/**
 * 文件请求转换
 *
 */
public class FileRequestConverter<T> implements Converter<Request<T>,
    Request<T>> {
  @Override
  public @Nullable Request<T> convert(Request<T> value,
      @Nullable Call<Request<T>> call,
      @Nullable Callback<Request<T>> callback,
      @Nullable AbstractResponse abstractResponse) throws IOException {

    long downloadLength = 0;
    // Any exception is printed and the offset stays 0, so the request then asks for the whole
    // file.
    try {
      downloadLength = FileRequest.downloadRange(value.filePath(), value.url().toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    Grace.getILog().i("FileRequest", "Download Request: %s Range:%d ", value.filePath(), downloadLength);

    return value.newBuilder()
        .addHeader("Range", "bytes=" + downloadLength + "-")
        .addHeader("Accept-Encoding", "identity")
        .build();
  }
}
