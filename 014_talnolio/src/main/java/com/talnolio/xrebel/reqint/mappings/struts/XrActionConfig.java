/*
 * Action name, package name and allowed methods that StrutsMappingDiscoveryModule combines into a
 * mapping.
 */
package com.talnolio.xrebel.reqint.mappings.struts;

import java.util.Set;

public interface XrActionConfig {

  String getName();

  String getPackageName();

  Set<String> getAllowedMethods();

}
