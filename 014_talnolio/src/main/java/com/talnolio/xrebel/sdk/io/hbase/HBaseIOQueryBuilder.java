/*
 * Declares an empty class that has no fields or methods.
 */
package com.talnolio.xrebel.sdk.io.hbase;

public class HBaseIOQueryBuilder {
}
