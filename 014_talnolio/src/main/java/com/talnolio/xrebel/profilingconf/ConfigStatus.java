/*
 * States of a loaded profiling configuration, including failed parsing.
 */
package com.talnolio.xrebel.profilingconf;

public enum ConfigStatus {
    NO_CONFIG,
    EMPTY_CONFIG,
    NON_EMPTY_CONFIG,
    BAD_CONFIG;
}
