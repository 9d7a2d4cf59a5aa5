/*
 * Checks each class header against one static hierarchy builder shared by every instance, so any
 * state it keeps spans all classes visited. When the check's left value is true, the visit throws
 * DoNotTransform before the header reaches the next visitor; the message joins the class name with
 * the check's middle and right strings. Otherwise the header passes on unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.util.cbp.asm.DoNotTransform;
import com.talnolio.xrebel.util.tuple.Triple;

public class HierarchyCheckingClassVisitor extends ClassVisitor {

	private static final ClassHierarchyBuilder hierarchyBuilder = new CollectionSupertypes();

	public HierarchyCheckingClassVisitor(ClassVisitor cv) {
		super(Opcodes.ASM9, cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// classes rejected by the hierarchy check are not transformed
		Triple<Boolean, String, String> check = hierarchyBuilder.checkAndUpdateAndReport(name, superName, interfaces);

		if (check.left) {
			throw new DoNotTransform(String.format("class '%s' %s '%s'", name, check.middle, check.right));
		}

		super.visit(version, access, name, signature, superName, interfaces);
	}

}
