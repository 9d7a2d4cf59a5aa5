/*
 * Maps a JDBC driver class name to a vendor constant by checking whether the name starts with each
 * constant's package prefix. forClassName scans the constants in declaration order and returns the
 * first match; a null name, or one that matches no prefix, yields unknown.
 */
package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

public enum JdbcDriverType {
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
    /**
     * Its null prefix makes the scan skip it, so it is reached only as the fallback.
     */
    unknown(null);
    private static final transient Logger logger = LoggerFactory.getLogger("JdbcDriverName");

    private volatile boolean logged = false;
    private final String packagePrefix;

    JdbcDriverType(final String packagePrefix) {
        this.packagePrefix = packagePrefix;
    }
    /**
     * values() builds a new array on every call, so the array is built once and reused for each
     * lookup.
     */
    private final static JdbcDriverType[] ALL_DRIVERS = JdbcDriverType.values();

    public static JdbcDriverType forClassName(String driverClassName) {
        if (driverClassName != null) {
            for (JdbcDriverType driverType : ALL_DRIVERS) {
                // Plain string prefix test, e.g. "com.mysql.cj.jdbc.Driver" starts with
                // "com.mysql" and gives mysql.
                if (driverType.packagePrefix != null && driverClassName.startsWith(driverType.packagePrefix)) {
                    return driverType;
                }
            }
        }

        return unknown;
    }
}
