/*
 * Gives a JRebel-wrapped reference type a future-returning API for fields, methods, static values
 * and line locations. When the delegate reports fields or methods changed, the lists are loaded
 * asynchronously from the underlying ReferenceTypeImpl, filtered by RebelConventions, wrapped and
 * stored in the delegate's cache. Otherwise the delegate's synchronous answers come back as
 * completed futures. allFieldsAsync merges the type's own fields with those its superinterfaces
 * and superclass return from their allFieldsAsync.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.jetbrains.jdi.ClassTypeImpl;
import com.jetbrains.jdi.InterfaceTypeImpl;
import com.jetbrains.jdi.ReferenceTypeImpl;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRReferenceType;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.StackFrameUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class JrJbReferenceType<T extends JRReferenceType> extends JrJbMirror<T> {

    /**
     * Read once at class load; Boolean.getBoolean is true only when the property equals "true"
     * ignoring case, so by default getValuesAsync runs on the caller thread.
     */
    private static final boolean useAsync = Boolean.getBoolean("rebel.ide.jbdi.useAsyncCompletableFuture");


    public JrJbReferenceType(T delegate) {
        super(delegate);
    }

    /**
     * For a class these are its implemented interfaces, otherwise its superinterfaces; any
     * delegate that is not a ClassType is cast to InterfaceType.
     */
    private List<InterfaceType> _interfaces() {
        if (delegate() instanceof ClassType) {
            return ((ClassType) delegate()).interfaces();
        } else {
            return ((InterfaceType) delegate()).superinterfaces();
        }
    }

    private CompletableFuture<List<Field>> _fieldsGriffinAsync() {
        // A null cache means fields are not loaded yet; this fetch fills the cache so later calls
        // take the completed branch.
        if (delegate().getFieldsCache() == null) {
            return ((ReferenceTypeImpl) delegate().underlyingType()).fieldsAsync().thenApply(fields -> {
                // a generated "_jr$SID" field means serialVersionUID was added by JRebel and is hidden too
                boolean hasGeneratedSvuid = fields.stream().anyMatch(f -> f.name().equals("_jr$SID"));
                List<Field> wrappedFields = fields.stream()
                        .filter(field -> {
                            // Drops names RebelConventions marks, and serialVersionUID only when
                            // _jr$SID is present; without _jr$SID, serialVersionUID stays.
                            return !RebelConventions.isRebelMethodName(field.name()) && !(hasGeneratedSvuid && field.name().equals("serialVersionUID"));
                        })
                        .map(field -> JRWrapper.wrap(delegate().jrVirtualMachine(), (Field)field))
                        .collect(Collectors.toList());
                delegate().setFieldsCache(wrappedFields);
                return wrappedFields;
            });
        } else {
            // With a cache present, the delegate's fields() is returned as an already-completed
            // future.
            return CompletableFuture.completedFuture(delegate().fields());
        }
    }

    private CompletableFuture<List<Field>> _allFieldsGriffinAsync() {
        List<CompletableFuture<List<Field>>> fieldFutures = new ArrayList<>();
        fieldFutures.add(fieldsAsync());
        for (InterfaceType inter : _interfaces()) {
            fieldFutures.add(((InterfaceTypeImpl)inter).allFieldsAsync());
        }
        if (delegate() instanceof ClassType) {
            ClassTypeImpl superclass = (ClassTypeImpl) ((ClassType) delegate()).superclass();
            if (superclass != null) {
                fieldFutures.add(superclass.allFieldsAsync());
            }
        }

        // The LinkedHashSet keeps one copy of equal fields, such as one reached through both an
        // interface and the superclass.
        LinkedHashSet<Field> allFields = new LinkedHashSet<>();
        CompletableFuture<LinkedHashSet<Field>> allFieldsFuture = CompletableFuture.completedFuture(allFields);

        // each future adds its fields to the shared set once it completes
        List<CompletableFuture<Boolean>> fieldCombineFutures = new ArrayList<>();
        for (CompletableFuture<List<Field>> future : fieldFutures) {
            // allFieldsFuture is already complete, so each combine runs once its source finishes
            // and adds to the shared set; set order follows completion order.
            fieldCombineFutures.add(allFieldsFuture.thenCombine(future, AbstractCollection::addAll));
        }

        // allOf waits for every add; if any source fails, the returned future fails and no list is
        // built.
        return CompletableFuture.allOf(fieldCombineFutures.toArray(new CompletableFuture[0])).thenApply((__) -> {
            return new ArrayList<>(allFields);
        });
    }

    private CompletableFuture<List<Method>> _methodsGriffinAsync() {
        if (delegate().getMethodsCache() == null) {
            return ((ReferenceTypeImpl)delegate().underlyingType()).methodsAsync().thenApply(methods -> {
                // Methods whose names RebelConventions marks, and those the delegate flags as
                // synthetic constructors, are hidden before wrapping.
                List<Method> wrappedMethods = methods.stream()
                        .filter(method -> !RebelConventions.isRebelMethodName(method.name()) && !delegate().isSyntheticConstructor(method))
                        .map(method -> JRWrapper.wrap(delegate().jrVirtualMachine(), (Method)method))
                        .collect(Collectors.toList());
                delegate().setMethodsCache(wrappedMethods);
                return wrappedMethods;
            });
        } else {
            return CompletableFuture.completedFuture(delegate().getMethodsCache());
        }
    }

    /**
     * Only types whose delegate reports changed fields take the filtered async path; others use
     * the delegate's fields() directly.
     */
    public CompletableFuture<List<Field>> fieldsAsync() {
        if (!delegate().changeFields()) {
            return CompletableFuture.completedFuture(delegate().fields());
        }
        return _fieldsGriffinAsync();
    }

    public CompletableFuture<List<Field>> allFieldsAsync() {
        if (!delegate().changeFields()) {
            return CompletableFuture.completedFuture(delegate().allFields());
        }
        return _allFieldsGriffinAsync();
    }

    public CompletableFuture<List<Method>> methodsAsync() {
        if (!delegate().changeMethods()) {
            return CompletableFuture.completedFuture(delegate().methods());
        }
        return _methodsGriffinAsync();
    }

    /**
     * With useAsync set, getValues runs in the common ForkJoinPool and failures complete the
     * future exceptionally; otherwise it runs here and exceptions reach the caller directly.
     */
    public CompletableFuture<Map<Field, Value>> getValuesAsync(List<? extends Field> theFields) {
        if (useAsync) {
            return CompletableFuture.supplyAsync(() -> {
                return delegate().getValues(theFields);
            });
        }
        return CompletableFuture.completedFuture(delegate().getValues(theFields));
    }

    public CompletableFuture<List<Location>> locationsOfLineAsync(String stratumID, String sourceName, int lineNumber) {
        return ((ReferenceTypeImpl)delegate().underlying()).locationsOfLineAsync(stratumID, sourceName, lineNumber).thenApply((l) -> {
            return JRWrapper.wrapLocations(delegate().jrVirtualMachine(), l);
        });
    }

    public CompletableFuture<List<Location>> allLineLocationsAsync(String stratumID, String sourceName) {
        return ((ReferenceTypeImpl)delegate().underlying())
                .allLineLocationsAsync(stratumID, sourceName)
                .thenApply((l) -> JRWrapper.wrapLocations(delegate().jrVirtualMachine(), stratumID == null ? StackFrameUtil.filterJRebelledStringNumbers(l) : l));
    }
}
