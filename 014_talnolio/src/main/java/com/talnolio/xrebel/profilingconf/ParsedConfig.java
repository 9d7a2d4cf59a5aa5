/*
 * Carries the raw result of parsing a profiling configuration as flat lists: class-level and
 * method-level entries, each with an optional entry point, pattern rules, ignored names and
 * patterns, collected warning messages and entry point limits. Fields are package-private and
 * final.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;

import java.util.List;

class ParsedConfig {

    /**
     * One item per configured class; duplicates are not merged here.
     */
    final List<ClassEntry> classEntries;
    /**
     * One item per configured class and method pair.
     */
    final List<MethodEntry> methodEntries;
    final List<EntryPointPattern> rules;
    final List<String> ignoredNames;
    final List<String> ignoredPatterns;
    /**
     * Messages gathered while parsing; only their count is carried by ProfilingConfig.
     */
    final List<String> warnings;
    final EntryPointCounts limits;
    
    ParsedConfig(List<ClassEntry> classEntries, List<MethodEntry> methodEntries, List<EntryPointPattern> rules, List<String> ignoredNames, List<String> ignoredPatterns, List<String> warnings,
            EntryPointCounts limits) {
        this.classEntries = classEntries;
        this.methodEntries = methodEntries;
        this.rules = rules;
        this.ignoredNames = ignoredNames;
        this.ignoredPatterns = ignoredPatterns;
        this.warnings = warnings;
        this.limits = limits;
    }

    static class ClassEntry {
        final String className;
        final Optional<EntryPointName> entryPoint;

        ClassEntry(String className, Optional<EntryPointName> entryPoint) {
            this.className = className;
            this.entryPoint = entryPoint;
        }
    }

    static class MethodEntry {
        final String className;
        final String methodName;
        final Optional<EntryPointName> entryPoint;

        MethodEntry(String className, String methodName, Optional<EntryPointName> entryPoint) {
            this.className = className;
            this.methodName = methodName;
            this.entryPoint = entryPoint;
        }
    }

}
