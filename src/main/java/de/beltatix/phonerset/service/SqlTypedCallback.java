/*
 * Query outcome callback whose success delivers a typed list instead of raw rows.
 */
package de.beltatix.phonerset.service;

import java.util.List;

public interface SqlTypedCallback<T> {
    void onSuccess(List<T> results);
    void onError(Exception e);
    void onTimeout();
}
