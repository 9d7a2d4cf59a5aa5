/*
 * Finds and caches, per class, the non-static fields to read reflectively from instances,
 * including inherited fields up to but excluding Object. Configuration decides whether transient
 * and primitive fields are dropped. getFields walks the hierarchy, falling back to reading the
 * class bytecode when getDeclaredFields throws. getFieldNames derives its names from that same
 * cached array, in the same order.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.FieldVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches the reflective Fields of classes, used further to read values of those Fields from object instances.
 */
public final class ReflectiveFieldCache {
    private static final Logger log = LoggerFactory.getLogger("Field-Cache");

    /**
     * Both maps are keyed by class identity, so same-named classes from different loaders get
     * separate entries.
     */
    private final Map<Class<?>, Field[]> fieldsCache = new IdentityHashMap<Class<?>, Field[]>();
    private final Map<Class<?>, String[]> fieldNamesCache = new IdentityHashMap<Class<?>, String[]>();

    /**
     * Both flags are fixed at construction from the configuration inverses; true means the field
     * kind is dropped.
     */
    private final boolean excludeTransient;
    private final boolean excludePrimitives;

    public ReflectiveFieldCache(RebelConfiguration conf) {
        this.excludeTransient = !conf.includeTransientFields;
        this.excludePrimitives = !conf.includePrimitiveFields;
    }

    /**
     * Return list of reflective Fields for the given class.
     *
     * @param cl Class we wish to get Fields for
     * @return array of class's Fields
     */
    public Field[] getFields(Class<?> cl) {
        // The result for a class is computed once; later calls return the same array instance.
        Field[] fields = fieldsCache.get(cl);
        if (null == fields) {
            List<Field> list = new ArrayList<Field>();
            Class<?> c = cl;
            // Collect the declared fields of the given class and all its superclasses, skipping 'static' fields.
            while (Object.class != c && null != c) {
                for (Field field : getDeclaredFieldsSafe(c)) {
                    // Static fields are always dropped. Transient fields are dropped only when
                    // excludeTransient is set and the declaring class is neither a Collection nor
                    // a Map. Primitive-typed fields are dropped only when excludePrimitives is
                    // set.
                    if (!Modifier.isStatic(field.getModifiers())
                            && (!excludeTransient || !Modifier.isTransient(field.getModifiers())
                            || (Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)))
                            && (!excludePrimitives || !field.getType().isPrimitive())) {
                        // Made accessible here so callers can read private fields without further
                        // checks.
                        field.setAccessible(true);
                        list.add(field);
                    }
                }
                c = c.getSuperclass();
            }
            fields = list.toArray(new Field[list.size()]);
            fieldsCache.put(cl, fields);
        }
        return fields;
    }

    /**
     * Return list of names of reflective Fields for the given class.
     *
     * @param cl Class we wish to get Field names for
     * @return array of class's Field names
     */
    public String[] getFieldNames(Class<?> cl) {
        String[] names = fieldNamesCache.get(cl);
        if (null == names) {
            // Names come from getFields, so index i of both arrays refers to the same field.
            Field[] fields = getFields(cl);
            names = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                names[i] = fields[i].getName();
            }
            fieldNamesCache.put(cl, names);
        }
        return names;
    }

    /**
     * Returns the declared fields of the class, falling back to reading its bytecode when reflection fails.
     */
    private Field[] getDeclaredFieldsSafe(Class<?> c) {
        // The catches cover field types that cannot be resolved at runtime; in those cases the
        // fields are listed from bytecode instead.
        try {
            return c.getDeclaredFields();
        } catch (NoClassDefFoundError e) {
            // a field type is not present at runtime
            return readFieldsFromBytecode(c);
        } catch (IllegalStateException e) {
            log.warn("IllegalStateException while calling getDeclaredFields, falling back to reading bytecode to get a list of fields.", e);
            return readFieldsFromBytecode(c);
        }
    }

    private Field[] readFieldsFromBytecode(Class<?> c) {
        InputStream resourceAsStream = null;
        try {
            // Loads the class file as a resource by its binary name; any failure here or in
            // parsing falls through to the empty-array return below.
            resourceAsStream = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
            ClassReader classReader = new ClassReader(resourceAsStream);
            final ArrayList<String> fieldNames = new ArrayList<>();
            // SKIP_CODE parses only declarations; visitField returns null because only the field
            // names are needed.
            classReader.accept(new ClassVisitor(Opcodes.ASM4) {
                @Override
                public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                    // skip statics
                    if ((access & Opcodes.ACC_STATIC) == Opcodes.ACC_STATIC) {
                        return null;
                    }

                    // Mirrors the transient rule of getFields; primitive filtering is left to the
                    // checks getFields applies to the returned fields.
                    if (excludeTransient && (access & Opcodes.ACC_TRANSIENT) == Opcodes.ACC_TRANSIENT &&
                            !Collection.class.isAssignableFrom(c) && !Map.class.isAssignableFrom(c)) {
                        return null;
                    }

                    fieldNames.add(name);
                    return null;
                }
            }, ClassReader.SKIP_CODE);

            // Each name is resolved to a single Field; a name that fails to resolve is logged and
            // skipped, so the result can be shorter than fieldNames.
            ArrayList<Field> result = new ArrayList<>(fieldNames.size());
            for (String fieldName : fieldNames) {
                try {
                    result.add(c.getDeclaredField(fieldName));
                } catch (NoClassDefFoundError e1) {
                    log.warn("Field '" + fieldName + "' in class '" + c.getName() + "' has type not present at runtime: " + e1);
                } catch (NoSuchFieldException e) {
                    log.debug("Missing field '" + fieldName + "' in class '" + c.getName() + "': " + e);
                } catch (IllegalStateException e2) {
                    log.warn("Field '" + fieldName + "' in class '" + c.getName() + "' has type that is not loadable (any more).", e2);
                }
            }

            return result.toArray(new Field[result.size()]);
        } catch (Exception e1) {
            log.debug("Could not get fields for " + c + ": " + e1);
        } finally {
            StreamUtils.closeQuietly(resourceAsStream);
        }
        // Reached only after an exception, giving the caller an empty field list for this class.
        return new Field[0];
    }
}
