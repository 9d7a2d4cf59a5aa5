/*
 * Declares an empty final class that has no members, state or behavior.
 */
package com.talnolio.xrebel.version;

public final class VersionStub {

}
