/*
 * Rewrites the driver's BoundStatement so bound values can be read back later as plain objects. It
 * adds a shadow array __xr__values sized in each constructor, and makes the collection setters and
 * bind record the values they were given. It then adds accessors for the query string, the
 * parameter count and a per-index value, chosen by probing the class pool for driver classes.
 * Finally the class is made to implement XrCassandraStatement. All generated code is Javassist
 * source compiled against the target class, so it names that class's fields (values, wrapper,
 * statement) directly.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cassandra.sdk.XrCassandraStatement;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoundStatementProcessor extends JavassistClassBytecodeProcessor {
    /**
     * Logger named Cassandra; here it only reports which driver version the value accessor was
     * chosen for.
     */
    private static Logger LOG = LoggerFactory.getLogger("Cassandra");

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
        // Shadow copy of bound values, one slot per bind marker; a null slot means nothing was
        // recorded, and __xr__getObjectValue then falls back to the driver's own data.
        ctClass.addField(CtField.make("private Object[] __xr__values;", ctClass));
        CtConstructor[] constructors = ctClass.getConstructors();
        for (CtConstructor ctConstructor : constructors) {
            // Fall back to the wrapper's values when the statement has no own values field
            try {
                // Runs after each constructor body, so the driver's array is already sized; the
                // shadow array gets the same length, e.g. a statement with 3 markers gets 3 null
                // slots.
                ctConstructor.insertAfter("__xr__values = new Object[values.length];");
            } catch (CannotCompileException e) {
                ctConstructor.insertAfter("__xr__values = new Object[wrapper.values.length];");
            }
        }

        // A variable name can map to several indices, so getAllIdx returns each one and the value
        // is stored at every slot, e.g. a name bound at indices 0 and 2 fills both.
        ctClass.addMethod(CtMethod.make(
                "  public void __xr__setValue(String name, Object o) {" +
                "     int[] idx = preparedStatement().getVariables().getAllIdx(name);" +
                "     for (int i = 0; i < idx.length; i++) {" +
                "       __xr__values[idx[i]] = o;" +
                "     }" +
                "   } "
                , ctClass));

        // insertAfter code runs only when the driver setter returns normally, so the value v
        // recorded at index i is one the driver accepted; a setter that throws records nothing.
        CtMethod setList = ctClass.getDeclaredMethod("setList", new CtClass[]{pool.get(int.class.getName()), pool.get(List.class.getName())});
        setList.insertAfter("__xr__values[i] = v;");

        CtMethod setMap = ctClass.getDeclaredMethod("setMap", new CtClass[]{pool.get(int.class.getName()), pool.get(Map.class.getName())});
        setMap.insertAfter("__xr__values[i] = v;");

        CtMethod setSet = ctClass.getDeclaredMethod("setSet", new CtClass[]{pool.get(int.class.getName()), pool.get(Set.class.getName())});
        setSet.insertAfter("__xr__values[i] = v;");

        // Name-based overloads go through __xr__setValue, so they share its index lookup and its
        // multi-slot behaviour.
        CtMethod setList2 = ctClass.getDeclaredMethod("setList", new CtClass[]{pool.get(String.class.getName()), pool.get(List.class.getName())});
        setList2.insertAfter("__xr__setValue(name, v);");

        CtMethod setMap2 = ctClass.getDeclaredMethod("setMap", new CtClass[]{pool.get(String.class.getName()), pool.get(Map.class.getName())});
        setMap2.insertAfter("__xr__setValue(name, v);");

        CtMethod setSet2 = ctClass.getDeclaredMethod("setSet", new CtClass[]{pool.get(String.class.getName()), pool.get(Set.class.getName())});
        setSet2.insertAfter("__xr__setValue(name, v);");


        // Copies the bound arguments in order; the bounds check skips any past the shadow array's
        // length, e.g. 4 values into 3 slots copies indices 0 to 2 only.
        CtMethod bind = ctClass.getDeclaredMethod("bind", new CtClass[]{pool.get(Object[].class.getName())});
        bind.insertAfter("{ " +
                " for(int i = 0; i < values.length; i++) { " +
                "   if(i < __xr__values.length) { " +
                "     __xr__values[i] = values[i]; " +
                "   } " +
                " }"+
                "}");



        // Exposes the query text by delegating to the object held in the statement field.
        ctClass.addMethod(CtMethod.make(
                "    public String __xr__getQueryString() { " +
                "      return this.statement.getQueryString(); " +
                "    } "
                , ctClass));

        // The wrapper.values form is tried first; if it fails to compile against this driver's
        // class, the method is built again reading values directly, so exactly one version is
        // added.
        try {
            ctClass.addMethod(CtMethod.make(
                    "    public int __xr__getParamsLength() { " +
                    "      return wrapper.values.length; " +
                    "    } "
                    , ctClass));
        } catch (CannotCompileException e) {
            ctClass.addMethod(CtMethod.make(
                    "    public int __xr__getParamsLength() { " +
                    "      return values.length; " +
                    "    } "
                    , ctClass));
        }

        // Adds __xr__getObjectValue, the one accessor whose body depends on the driver version.
        addVersionSpecificMethods(pool, ctClass);

        // Declared last, once every __xr__ method has been added to the class.
        ctClass.addInterface(pool.get(XrCassandraStatement.class.getName()));
    }

    /**
     * Probes run from newest to oldest: if AbstractGettableData declares getTimestamp, the 3.0+
     * accessor wins even when AbstractGettableByIndexData also exists. The 2.0 accessor, which
     * decodes raw buffers, is used only when neither marker is found.
     */
    private void addVersionSpecificMethods(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
        if(hasMethod(pool, "com.datastax.driver.core.AbstractGettableData", "getTimestamp")) {
            addCassandra30Accessor(ctClass);
        } else if(classExists(pool, "com.datastax.driver.core.AbstractGettableByIndexData")) {
            addCassandra21Accessor(ctClass);
        } else {
            addCassandra20Accessor(ctClass);
        }
    }

    /**
     * A NotFoundException from the pool is the only thing that makes this false.
     */
    private boolean classExists(ClassPool pool, String className) {
        try {
            pool.get(className);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * getDeclaredMethod looks only at methods declared in that class, not inherited ones, and
     * matches any overload by name; a missing class also gives false, because pool.get throws the
     * same exception.
     */
    private boolean hasMethod(ClassPool pool, String className, String methodName) {
        try {
            pool.get(className).getDeclaredMethod(methodName);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * Each accessor logs the detected version once per processed class before adding its method.
     */
    private void addCassandra20Accessor(CtClass ctClass) throws CannotCompileException {
        LOG.info("Cassandra 2.0 detected");
        ctClass.addMethod(buildCassandra20GetObjectValue(ctClass));
    }

    private void addCassandra21Accessor(CtClass ctClass) throws CannotCompileException {
        LOG.info("Cassandra 2.1 detected");
        // This variant reads TIMESTAMP columns with wrapper.getDate, spliced into the shared
        // template.
        ctClass.addMethod(buildGetObjectValue(ctClass, "return wrapper.getDate(i);"));
    }

    private void addCassandra30Accessor(CtClass ctClass) throws CannotCompileException {
        LOG.info("Cassandra 3.0+ detected");
        ctClass.addMethod(buildGetObjectValue(ctClass, "return wrapper.getTimestamp(i);"));
    }

    /**
     * For 2.0 drivers: returns the recorded value when present, otherwise reads the raw ByteBuffer
     * at index i and decodes it with the codec matching the column type. A null or empty buffer
     * yields null. Types are compared by enum ordinal, and a type with no branch, e.g. a list
     * column, returns the type name itself instead of a value.
     */
    private CtMethod buildCassandra20GetObjectValue(CtClass ctClass) throws CannotCompileException {
        return CtMethod.make(
                "  public Object __xr__getObjectValue(int i) { " +
                "    if (__xr__values[i] != null) return __xr__values[i];" +
                "    int dataType = metadata().getType(i).getName().ordinal();" +
                "    java.nio.ByteBuffer value = values[i];" +
                "    if (value == null || value.remaining() == 0) {" +
                "      return null;" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.ASCII.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.StringCodec.asciiInstance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.VARCHAR.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.StringCodec.utf8Instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.TEXT.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.StringCodec.utf8Instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.BIGINT.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.BigIntegerCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.COUNTER.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.LongCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.BOOLEAN.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.BooleanCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.DECIMAL.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.DecimalCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.DOUBLE.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.DoubleCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.FLOAT.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.FloatCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.INET.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.InetCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.INT.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.IntCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.TIMESTAMP.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.DateCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.TIMEUUID.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.TimeUUIDCodec.instance.deserialize(value);" +
                "    }" +
                "    if (dataType == com.datastax.driver.core.DataType.Name.UUID.ordinal()) {" +
                "      return com.datastax.driver.core.TypeCodec.UUIDCodec.instance.deserialize(value);" +
                "    }" +
                "      return metadata().getType(i).getName();" +
                "  } "
                , ctClass);
    }

    /**
     * Template for newer drivers that reads through wrapper's typed getters instead of decoding
     * bytes. Primitive results are boxed with valueOf because the method returns Object and the
     * Javassist compiler does not autobox. timestampInvocation is pasted as the whole TIMESTAMP
     * branch body, so it must be a complete return statement. Types without a branch return
     * wrapper.getType(i).name.
     */
    private CtMethod buildGetObjectValue(CtClass ctClass, String timestampInvocation) throws CannotCompileException {
        return CtMethod.make(
                "    public Object __xr__getObjectValue(int i) { " +
                "      if (__xr__values[i] != null) return __xr__values[i];" +
                "     int dataType = wrapper.getType(i).name.ordinal(); " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.ASCII.ordinal()) { " +
                "        return wrapper.getString(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.VARCHAR.ordinal()) { " +
                "        return wrapper.getString(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.TEXT.ordinal()) { " +
                "        return wrapper.getString(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.BIGINT.ordinal()) { " +
                "        return Long.valueOf(wrapper.getLong(i)); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.VARINT.ordinal()) { " +
                "        return wrapper.getVarint(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.COUNTER.ordinal()) { " +
                "        return Long.valueOf(wrapper.getLong(i)); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.BOOLEAN.ordinal()) { " +
                "        return Boolean.valueOf(wrapper.getBool(i)); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.DECIMAL.ordinal()) { " +
                "        return wrapper.getDecimal(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.DOUBLE.ordinal()) { " +
                "        return Double.valueOf(wrapper.getDouble(i)); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.FLOAT.ordinal()) { " +
                "        return Float.valueOf(wrapper.getFloat(i)); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.INET.ordinal()) { " +
                "        return wrapper.getInet(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.INT.ordinal()) { " +
                "        return Integer.valueOf(wrapper.getInt(i)); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.TIMEUUID.ordinal()) { " +
                "        return wrapper.getUUID(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.UUID.ordinal()) { " +
                "        return wrapper.getUUID(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.UDT.ordinal()) { " +
                "        return wrapper.getUDTValue(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.TUPLE.ordinal()) { " +
                "        return wrapper.getTupleValue(i); " +
                "      } " +
                "      if (dataType == com.datastax.driver.core.DataType.Name.TIMESTAMP.ordinal()) { " +
                        timestampInvocation +
                "      } " +
                "        return wrapper.getType(i).name; " +
                "    } "
                , ctClass);
    }
}
