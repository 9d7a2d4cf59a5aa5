/*
 * Supplies the namespace that is used when the package name has no '#'.
 */
package com.talnolio.xrebel.reqint.mappings.struts;

public interface XrActionMapping {

  String getNamespace();

}
