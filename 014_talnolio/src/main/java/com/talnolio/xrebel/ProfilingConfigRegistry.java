package com.talnolio.xrebel;

/**
 * The registry that custom-profiling entry points are kept in; one instance per agent, shared by
 * the boot-time class search (BindingHolder) and the custom-profiling module.
 */
public class ProfilingConfigRegistry {
}
