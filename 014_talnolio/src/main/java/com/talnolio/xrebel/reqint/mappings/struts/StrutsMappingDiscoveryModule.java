/*
 * Registers bytecode processors for four Struts/XWork classes so that each invokeAction call
 * reports its action. discoverMapping reads the action mapping from the action context and the
 * config from the action object. It then builds an HttpMappingInfo from the allowed methods and a
 * namespace-prefixed path, and registers it.
 */
package com.talnolio.xrebel.reqint.mappings.struts;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.reqint.mappings.BaseMappingDiscoveryModule;
import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import java.util.Collections;
import java.util.Set;

public class StrutsMappingDiscoveryModule extends BaseMappingDiscoveryModule {

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP("com.opensymphony.xwork2.DefaultActionInvocation",            new DefaultActionInvocationCBP());
    services.addCBP("org.apache.struts2.dispatcher.mapper.ActionMapping",         new InterfaceAddingCBP(XrActionMapping.class));
    services.addCBP("com.opensymphony.xwork2.ActionContext",                      new ActionContextCBP());
    services.addCBP("com.opensymphony.xwork2.config.entities.ActionConfig",       new InterfaceAddingCBP(XrActionConfig.class));
  }

  public static void discoverMapping(Object actionObj, Object actionContextObj) {
    XrActionMapping actionMapping = null;
    if (actionContextObj instanceof XrActionContext) {
      XrActionContext actionContext = (XrActionContext) actionContextObj;
      // If the context lacks XrActionContext, actionMapping stays null and the namespace comes
      // only from the package name.
      actionMapping = actionContext.__xr__get("struts.actionMapping");
    }
    // Nothing is registered unless the action object implements XrActionConfig.
    if (actionObj instanceof XrActionConfig) {
      XrActionConfig actionConfig = (XrActionConfig) actionObj;
      HttpMappingInfo mappingInfo = buildMappingInfo(actionConfig, actionMapping);
      registerMapping(mappingInfo);
    }
  }

  private static HttpMappingInfo buildMappingInfo(XrActionConfig actionConfig, XrActionMapping actionMapping) {
    Set<String> allowedMethods = actionConfig.getAllowedMethods();
    if (allowedMethods.size() == 1 && allowedMethods.contains("*")) {
      // '*' means that _all_ requests methods are allowed
      allowedMethods = Collections.emptySet();
    }

    String path = actionConfig.getName();
    String namespace = actionConfig.getPackageName();

    // A package name containing '#' carries the namespace after the last '#'
    if (actionMapping != null && (namespace == null || !namespace.contains("#"))) {
      namespace = actionMapping.getNamespace();
    } else if (namespace != null) {
      // This branch is reached when there is no action mapping or the package name has '#'.
      // Without a '#', the whole package name is used as the namespace.
      int pos = namespace.lastIndexOf('#');
      if (pos >= 0) {
        namespace = namespace.substring(pos + 1);
      }
    }
    
    // A null or empty namespace leaves the action name unchanged as the path.
    if (namespace != null && namespace.length() > 0) {
      // A slash is added only when neither side has one, so "/admin" + "list" gives "/admin/list"
      // and "/admin/" + "list" gives "/admin/list".
      if (path.startsWith("/") || namespace.endsWith("/")) {
        path = namespace + path;
      } else {
        path = namespace + "/" + path;
      }
    }

    return new HttpMappingInfo(allowedMethods, path);
  }

}
