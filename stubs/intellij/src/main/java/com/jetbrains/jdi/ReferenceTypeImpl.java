// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.jetbrains.jdi;

import com.sun.jdi.Field;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The IDE's JDI implementation adds asynchronous forms of the JDI calls; here they complete with the synchronous answer. */
public abstract class ReferenceTypeImpl implements ReferenceType {
    public CompletableFuture<List<Field>> fieldsAsync() { return CompletableFuture.completedFuture(fields()); }
    public CompletableFuture<List<Method>> methodsAsync() { return CompletableFuture.completedFuture(methods()); }
    public CompletableFuture<List<Location>> locationsOfLineAsync(String stratum, String sourceName, int lineNumber) {
        try {
            return CompletableFuture.completedFuture(locationsOfLine(stratum, sourceName, lineNumber));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }
    public CompletableFuture<List<Location>> allLineLocationsAsync(String stratum, String sourceName) {
        try {
            return CompletableFuture.completedFuture(allLineLocations(stratum, sourceName));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
