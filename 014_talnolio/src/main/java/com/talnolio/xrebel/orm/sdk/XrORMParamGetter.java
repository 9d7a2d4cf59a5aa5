/*
 * Contract for objects that supply their extracted ORM query parameters.
 */
package com.talnolio.xrebel.orm.sdk;

public interface XrORMParamGetter {

    XrORMQueryParams __xr__getQueryParams();
}
