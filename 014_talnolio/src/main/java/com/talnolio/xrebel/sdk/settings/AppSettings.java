package com.talnolio.xrebel.sdk.settings;

import java.util.HashMap;

/**
 * String-keyed map of untyped settings, with all behaviour inherited from HashMap.
 */
public class AppSettings extends HashMap<String, Object>{
  private static final long serialVersionUID = 1L;
}
