package com.talnolio.xrebel.jdk9;

import java.lang.instrument.Instrumentation;

public class JavaBaseExposer {

  public static void install(Instrumentation instrumentation) {
    ModulesSupport.exposeJavaBase(instrumentation);
  }

}
