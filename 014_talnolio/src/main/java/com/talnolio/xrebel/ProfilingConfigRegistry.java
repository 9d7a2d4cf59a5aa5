package com.talnolio.xrebel;

/**
 * The method signatures of the classes named as custom-profiling entry points, per loader; one
 * instance per agent, filled by the boot-time class search (BindingHolder) and read by the
 * custom-profiling module's processors.
 */
public class ProfilingConfigRegistry extends ClassSignatureCache {
}
