// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public class ProcessOutputTypes {
    public static final Key<?> SYSTEM = new Key<>("system");
    public static final Key<?> STDOUT = new Key<>("stdout");
    public static final Key<?> STDERR = new Key<>("stderr");
}
