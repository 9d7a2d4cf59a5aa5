package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;

@Singleton
public class UpdaterCommandHandler implements CliCommandHandler {

  private final UpdateInstaller updater;

  @Inject
  public UpdaterCommandHandler(UpdateInstaller updater) {
    this.updater = updater;
  }

  @Override
  public boolean handle(String[] args) {
    // Needs six arguments after the flag; fewer make the array access throw, which is logged and
    // still returns true.
    if (args.length > 0 && "-updater".equals(args[0])) {
      try {
        updater.install(
          new File(args[1]),
          new File(args[2]),
          new File(args[3]),
          new File(args[4]),
          Integer.valueOf(args[5]),
          Boolean.valueOf(args[6]));
      } catch (Exception e) {
        LoggerFactory.getLogger("CLI").error(e.getMessage(), e);
      }
      return true;
    }
    return false;
  }

}
