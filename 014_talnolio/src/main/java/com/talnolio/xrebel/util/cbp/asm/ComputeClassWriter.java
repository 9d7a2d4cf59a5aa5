/*
 * Writes the transformed class and answers ASM's common-superclass questions during frame
 * computation by reading class files as resources through the class loader, so no class is loaded.
 * create configures the writer from a ComputeClassReader and records the loader, the reader, the
 * dotted class name and whether the class is Java 7 or later. getCommonSuperClass then walks
 * ClassInfo nodes cached per writer in classInfos. The class being written is described from the
 * current reader, others from their class files, and a class file that cannot be read becomes
 * java.lang.Object.
 */
package com.talnolio.xrebel.util.cbp.asm;

import com.talnolio.xrebel.util.VmInfo;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A version of {@link ClassWriter} which computes common super classes without
 * actually loading classes; class files are read through the class loader instead.
 * <p>
 * Common super classes are only computed for classes compiled with Java 7 or later;
 * for older classes "java/lang/Object" is returned.
 * <p>
 * The writer flags come from {@link ComputeClassReader#getWriterOptions()}.
 */
public final class ComputeClassWriter extends ClassWriter {

  /**
   * Disables copying of the source pool to the written class.
   */
  private static final boolean disablePoolCopy = VmInfo.jrockitVm && VmInfo.vmVersion.compareTo("R27.6.0") > 0;

  public static final String TYPE_OBJECT = "java/lang/Object";

  /**
   * These four fields are set only by create, after construction, and getCommonSuperClass depends
   * on all of them.
   */
  private ClassLoader cl;
  private ClassReader currentReader;

  private String className;
  private boolean mustCompute;

  /**
   * Passing the reader lets ASM copy the original constant pool into the output; create uses the
   * flags-only constructor instead when disablePoolCopy is set.
   */
  private ComputeClassWriter(ComputeClassReader cr) {
    super(cr, cr.getWriterOptions());
  }

  private ComputeClassWriter(int writerOptions) {
    super(writerOptions);
  }

  /**
   * Use this instead of the constructors, because the lookups below need cl, currentReader,
   * className and mustCompute to be filled in.
   */
  public static ComputeClassWriter create(ClassLoader cl, ComputeClassReader cr) {
    ComputeClassWriter result;
    if (disablePoolCopy) {
      result = new ComputeClassWriter(cr.getWriterOptions());
    }
    else {
      result = new ComputeClassWriter(cr);
    }
    result.cl = cl;
    result.currentReader = cr;
    // Converted to dotted form, for example com/x/Foo becomes com.x.Foo, so getClassInfoImpl can
    // compare it with the dotted names it is asked for.
    result.className = cr.getClassName().replace('/', '.');
    result.mustCompute = cr.isJava7Class();

    return result;
  }

  @Override
  protected String getCommonSuperClass(String cls1, String cls2) {
    // For classes older than Java 7, every pair merges to Object and no class file is read.
    if (!mustCompute) {
      return TYPE_OBJECT;
    }

    return doGetCommonSuperClass(cls1, cls2);
  }

  protected String doGetCommonSuperClass(String cls1, String cls2) {
    if (cls1.equals(cls2)) {
      return cls1;
    }

    String type = null;
    if (TYPE_OBJECT.equals(cls1) || TYPE_OBJECT.equals(cls2)) {
      type = TYPE_OBJECT;
    }
    else {
      ClassInfo s1 = getClassInfo(cls1.replace('/', '.'), cl);
      ClassInfo s2 = getClassInfo(cls2.replace('/', '.'), cl);
      // Names are looked up in dotted form and returned in slash form; if s1 accepts s2, s1 itself
      // is the common type.
      if (s1.isAssignableFrom(s2)) {
        type = s1.getName().replace('.', '/');
      }
      else if (s2.isAssignableFrom(s1)) {
        type = s2.getName().replace('.', '/');
      }
      else {
        // An interface has no superclass chain worth walking, so an interface that is not
        // assignable either way merges to Object.
        if (s1.isInterface() || s2.isInterface()) {
          type = TYPE_OBJECT;
        }
        else {
          // Climbs s1's superclasses until one accepts s2. For ArrayList and LinkedList it stops
          // at AbstractList, which LinkedList extends through AbstractSequentialList, giving
          // java/util/AbstractList.
          do {
            s1 = s1.getSuperclass();
          }
          while (!s1.isAssignableFrom(s2));

          type = s1.getName().replace('.', '/');
        }
      }
    }
    return type;
  }

  /**
   * Lightweight Java class info for method hierarchy computations. A subset of those
   * methods from {@link Class} API that {@link ComputeClassWriter} needs to
   * find common super class without having to actually load the class.
   */
  static abstract class ClassInfo {
    /**
     * Returns null at the top of the chain, which ends the loops in implementsInterface and
     * isSubclassOf.
     */
    abstract ClassInfo getSuperclass();

    abstract boolean isInterface();

    abstract String getName();

    abstract ClassInfo[] getInterfaces();

    /**
     * Matches by name, not identity, and searches each class up the superclass chain and,
     * recursively, every superinterface.
     */
    boolean implementsInterface(ClassInfo interFace) {
      for (ClassInfo c = this; c != null; c = c.getSuperclass()) {
        ClassInfo[] intfs = c.getInterfaces();
        for (int i = 0; i < intfs.length; i++) {
          ClassInfo intf = intfs[i];
          if (intf.getName().equals(interFace.getName())) {
            return true;
          }
          if (intf.implementsInterface(interFace)) {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * Strict check by name: only ancestors above this class are compared with c, so a class is
     * never its own subclass here.
     */
    boolean isSubclassOf(ClassInfo c) {
      ClassInfo p = this;
      for (; p != null; p = p.getSuperclass()) {
        if (p.getSuperclass() != null) {
          if (p.getSuperclass().getName().equals(c.getName())) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Name-based version of Class.isAssignableFrom: same node, subclass, implemented interface, or
     * any interface assigned to java.lang.Object.
     */
    boolean isAssignableFrom(ClassInfo other) {
      if (this == other) {
        return true;
      }

      if (other.isSubclassOf(this)) {
        return true;
      }

      if (isInterface()) {
        if (other.implementsInterface(this)) {
          return true;
        }
      }

      if (other.isInterface()) {
        if ("java.lang.Object".equals(getName())) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Backed by a loaded Class; getClassInfoImpl creates it for java.lang.Object when a class file
   * cannot be found.
   */
  static class ClassClassInfo extends ClassInfo {
    Class<?> c;

    ClassClassInfo(Class<?> c) {
      this.c = c;
    }

    ClassInfo getSuperclass() {
      Class<?> sc = c.getSuperclass();
      if (sc != null) {
        return new ClassClassInfo(sc);
      }
      return null;
    }

    boolean isInterface() {
      return c.isInterface();
    }

    ClassInfo[] getInterfaces() {
      Class<?>[] ii = c.getInterfaces();
      ClassInfo[] ci = new ClassInfo[ii.length];
      for (int i = 0; i < ci.length; i++) {
        ci[i] = new ClassClassInfo(ii[i]);
      }
      return ci;
    }

    String getName() {
      return c.getName();
    }

    /**
     * Uses the JVM's own check when both sides are loaded classes, and falls back to the
     * name-based walk otherwise.
     */
    boolean isAssignableFrom(ClassInfo other) {
      if (other instanceof ClassClassInfo) {
        return c.isAssignableFrom(((ClassClassInfo) other).c);
      }
      else {
        return super.isAssignableFrom(other);
      }
    }
  }

  // ClassInfo backed by an ASM ClassReader.
  private class AsmClassInfo extends ClassInfo {
    ClassLoader cl;

    String name;
    int access;
    String superClass;
    String[] interfaces;

    /**
     * Superclass and interface names from the reader are in slash form and are converted to dots
     * when they are resolved.
     */
    AsmClassInfo(ClassReader cr, String name, ClassLoader cl) {
      this.cl = cl;
      this.name = name;
      this.superClass = cr.getSuperName();
      this.interfaces = cr.getInterfaces();

      this.access = cr.getAccess();
    }

    String getName() {
      return name;
    }

    int getModifiers() {
      return access;
    }

    ClassInfo getSuperclass() {
      // The reader reports no superclass only for java.lang.Object, which ends the chain.
      if (superClass == null) {
        return null;
      }
      else {
        return getClassInfo(superClass.replace('/', '.'), cl);
      }
    }

    ClassInfo[] getInterfaces() {
      if (interfaces == null) {
        return new ClassInfo[0];
      }

      ClassInfo[] ret = new ClassInfo[interfaces.length];
      for (int x = 0; x < ret.length; x++) {
        ret[x] = getClassInfo(interfaces[x].replace('/', '.'), cl);
      }

      return ret;
    }

    boolean isInterface() {
      return (getModifiers() & 0x200 /* ACC_INTERFACE */) != 0;
    }
  }

  /**
   * Keyed by dotted class name and kept per writer instance, so each class file is read at most
   * once while one class is written.
   */
  private Map<String, ClassInfo> classInfos = new HashMap<String, ClassInfo>(1);

  private ClassInfo getClassInfo(String name, ClassLoader loader) {
    ClassInfo ci = classInfos.get(name);

    if (ci == null) {
      ci = getClassInfoImpl(name, loader);
      classInfos.put(name, ci);
    }

    return ci;
  }

  private ClassInfo getClassInfoImpl(String name, ClassLoader loader) {
    // The class being written is described from the reader already in hand instead of being looked
    // up as a resource.
    if (className.equals(name)) {
      return new AsmClassInfo(currentReader, name, loader);
    }

    ClassReader cr = getClassReader(name, loader);
    if (cr != null) {
      return new AsmClassInfo(cr, name, loader);
    }
    else {
      // Class file not found: treat it as java.lang.Object
      return new ClassClassInfo(Object.class);
    }
  }

  private static ClassReader getClassReader(String name, ClassLoader loader) {
    String path = name.replace('.', '/').concat(".class");
    // A null loader falls back to the system class loader's resources.
    InputStream is = loader == null ? ClassLoader.getSystemResourceAsStream(path) : loader.getResourceAsStream(path);

    if (is == null) {
      return null;
    }

    try {
      // A failed read returns null, which getClassInfoImpl treats like a missing class file and
      // maps to Object.
      return new ClassReader(IOUtils.toByteArray(is));
    }
    catch (IOException e) {
      return null;
    }
    finally {
      IOUtils.closeQuietly(is);
    }
  }

}
