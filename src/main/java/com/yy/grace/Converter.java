/*
 * Converts a value for a call and receives the call, its callback and, on the response side, the
 * raw response. Call treats a null from a Factory as a type that factory does not handle.
 */
package com.yy.grace;

import java.io.IOException;
import java.lang.reflect.Type;

public interface Converter<F, T> {

    T convert(F value, Call<T> call, Callback<T> callback, AbstractResponse response)
            throws IOException;

    interface Factory {

        Converter<?, RequestBody> requestBodyConverter(Type type);

        <T> Converter<?, Request<T>> requestConverter(Type type);

        Converter<ResponseBody, ?> responseConverter(Type type);
    }
}
