/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository):
 * only the members its plug-ins call.
 */
package org.zeroturnaround.javarebel;

/** A plug-in the host loads: it checks its dependencies and then registers its processors. */
public interface Plugin {

  /** Called once, after {@link #checkDependencies} returned true. */
  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
