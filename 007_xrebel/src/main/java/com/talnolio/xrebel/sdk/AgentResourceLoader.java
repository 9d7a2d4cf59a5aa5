package com.talnolio.xrebel.sdk;

import java.io.InputStream;
import java.net.URL;

/**
 * {@link AgentResourceLoader} allows for loading resources bundled with the agent.
 */
public interface AgentResourceLoader {
  /**
   * Gets URL of the resource by name.
   * @param relativeName Resource name
   * @return URL of the resource
   */
  URL getAgentResource(String relativeName);

  /**
   * Allows reading supplemental resources bundled with the agent.
   * @param relativeName Resource name
   * @return input stream of the resource
   */
  InputStream getAgentResourceAsStream(String relativeName);
}
