package com.talnolio.xrebel.reqint.mappings.struts;

/**
 * View of Struts' ActionContext; __xr__get is the typed accessor the module calls.
 */
public interface XrActionContext {

  XrActionMapping get(String mapping);
  XrActionMapping __xr__get(String mapping); // NOTE: method is added to ActionContext by ActionContextCBP

}
