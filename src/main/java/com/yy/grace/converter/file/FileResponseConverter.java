/*
 * Hands a successful reply's body, with its call, callback and response, to a new FileRequest, and
 * returns whatever that request's handleResponse produces.
 */
package com.yy.grace.converter.file;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Converter;
import com.yy.grace.ResponseBody;

import java.io.IOException;

/**
 * 文件响应转换
 *
 */
public class FileResponseConverter<T> implements Converter<ResponseBody, T> {
  @Override
  public T convert(ResponseBody value, Call<T> call, Callback<T> callback,
      AbstractResponse abstractResponse) throws IOException {
    return new FileRequest<T>(call, value, callback, abstractResponse).handleResponse();
  }
}
