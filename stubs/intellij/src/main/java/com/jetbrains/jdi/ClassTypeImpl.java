// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.jetbrains.jdi;

import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class ClassTypeImpl extends ReferenceTypeImpl implements ClassType {
    public CompletableFuture<List<Field>> allFieldsAsync() { return CompletableFuture.completedFuture(allFields()); }
}
