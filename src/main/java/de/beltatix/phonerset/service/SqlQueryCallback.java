/*
 * Receives one query's outcome: result rows, a failure, or a timeout.
 */
package de.beltatix.phonerset.service;

public interface SqlQueryCallback {
    void onSuccess(QueryResult result);
    void onError(Exception e);
    void onTimeout();
}
