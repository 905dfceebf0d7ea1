// Stand-in for the repository host's SearchSQL: written from the imex code's calls; not the real host.
package com.fentanix.api.query;

/**
 * A search statement in the repository's SQL dialect.
 */
public class SearchSQL {

    private final String sql;

    public SearchSQL(String sql) {
        this.sql = sql;
    }

    public String getQueryString() {
        return sql;
    }

    public String toString() {
        return sql;
    }
}
