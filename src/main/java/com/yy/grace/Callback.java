/*
 * Call.enqueue calls exactly one of these for each call, on the executor's thread.
 */
package com.yy.grace;

public interface Callback<T> {

    void onResponse(Call<T> call, T response);

    void onFailure(Call<T> call, Throwable t);
}
