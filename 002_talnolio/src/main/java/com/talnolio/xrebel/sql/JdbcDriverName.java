/*
 * Maps a JDBC driver class name to one of the known driver constants by package prefix.
 * fromClassName walks the constants in declaration order and returns the first one whose prefix
 * begins the name, so declaration order settles any overlap. A null name or a name that matches
 * nothing yields unknown, which carries no prefix.
 */
package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

/**
 * Knows about common JDBC drivers.
 */
public enum JdbcDriverName {

    ibm("com.ibm"),
    oracle("oracle.jdbc"),
    msSql("com.microsoft"),
    mysql("com.mysql"),
    postgresql("org.postgresql"),
    hsql("org.hsqldb"),
    derby("org.apache.derby"),
    cassandra("org.apache.cassandra"),
    neo4j("org.neo4j"),
    informix("com.informix"),
    ingres("com.ingres"),
    JSQLConnect("com.jnetdirect"),
    orientDB("com.orientechnologies"),
    phoenix("org.apache.phoenix"),
    h2("org.h2"),
    sqlite("org.sqlite"),
    weblogicJdbc("weblogic.jdbc"),
    jtds("net.sourceforge.jtds"),
    simbaJdbc("com.simba.jdbc"),

    unknown(null); //Unrecognised driver

    private static final transient Logger LOGGER = LoggerFactory.getLogger("JdbcDriverName");

    /**
     * Package name or a prefix for 3rd party driver (e.g. "oracle.jdbc.driver")
     */
    private final String packagePrefix;

    private volatile boolean logged = false;

    /**
     * Cached once because values() returns a fresh array on each call, and fromClassName reuses
     * this one on every lookup.
     */
    private static final JdbcDriverName[] ALL_DRIVERS = values();

    private JdbcDriverName(String packagePrefix) {
        this.packagePrefix = packagePrefix;
    }

    public static JdbcDriverName fromClassName(String className) {
        if (className != null) {
            for (JdbcDriverName d : ALL_DRIVERS) {
                // The null check skips unknown, so unknown can only come from the final return.
                // Example: "org.postgresql.Driver" first matches postgresql.
                if (d.packagePrefix != null && className.startsWith(d.packagePrefix)) {
                    return d;
                }
            }
        }
        return JdbcDriverName.unknown;
    }
}
