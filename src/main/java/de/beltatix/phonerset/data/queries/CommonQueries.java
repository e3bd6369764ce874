/*
 * Holds one shared constant query that selects the literal 1.
 */
package de.beltatix.phonerset.data.queries;

public final class CommonQueries {

    public static final String SELECT_1 = "SELECT 1";

    private CommonQueries() {
        // Prevent instantiation
    }
}
