package de.beltatix.phonerset.service;

import java.util.List;
import java.util.Map;

/**
 * Rows of one query result, one map per row keyed by column name.
 */
public class QueryResult {
    public final List<Map<String, Object>> rows;

    public QueryResult(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
