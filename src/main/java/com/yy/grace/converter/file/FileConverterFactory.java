/*
 * Hands out converters only for the exact type File.class: a FileRequestConverter for outgoing
 * requests and a FileResponseConverter for responses. Any other type, and every request body, gets
 * null.
 */
package com.yy.grace.converter.file;

import com.yy.grace.Converter;
import com.yy.grace.Request;
import com.yy.grace.RequestBody;
import com.yy.grace.ResponseBody;

import java.io.File;
import java.lang.reflect.Type;

/**
 * 文件转换工厂
 *
 */
public class FileConverterFactory implements Converter.Factory {

  @Override
  public Converter<?, RequestBody> requestBodyConverter(Type type) {
    return null;
  }

  public <T> Converter<?, Request<T>> requestConverter(Type type) {
    // This is an identity check, so a subclass of File or a parameterized type does not match.
    if (type == File.class) {
      return new FileRequestConverter<T>();
    }
    return null;
  }

  @Override
  public Converter<ResponseBody, ?> responseConverter(Type type) {
    if (type == File.class) {
      return new FileResponseConverter<>();
    }
    return null;
  }
}
