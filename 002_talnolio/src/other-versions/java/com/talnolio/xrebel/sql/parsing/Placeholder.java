package com.talnolio.xrebel.sql.parsing;

/**
 * Holds information about the placeholder position within sql string (used in java sql parsing)
 */
class Placeholder {
    final int index;
    final StringBuilder token;

    /**
     * Index is an offset into the shared token builder, valid only while earlier text in that
     * builder is unchanged.
     */
    Placeholder(int index, StringBuilder token) {
        this.index = index;
        this.token = token;
    }
}
