/*
 * Looks up a resource by path, either as a URL or as a stream.
 */
package com.talnolio.xrebel.util;

import java.io.InputStream;
import java.net.URL;

public interface AgentResourceLoader {
  
  URL getAgentResource(String path);
  
  InputStream getAgentResourceAsStream(String path);
  
}
