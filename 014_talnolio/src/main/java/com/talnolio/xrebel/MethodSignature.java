/*
 * Value object identifying a method by its name and parameter descriptor, used as the element type
 * of signature sets. Equality and hashing use both fields and accept nulls.
 */
package com.talnolio.xrebel;

public class MethodSignature {

	final String signature;
	final String name;

	// return type not needed for overloading detection
	public MethodSignature(String name, String signature) {
		this.name = name;
		// Keeps the descriptor up to and including ')', dropping the return type, so
		// "(Ljava/lang/String;I)V" becomes "(Ljava/lang/String;I)". A string without ')' is kept
		// whole.
		int idx = signature.indexOf(')');
		if (idx > -1) {
			this.signature = signature.substring(0, idx + 1);
		} else {
			this.signature = signature;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((signature == null) ? 0 : signature.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MethodSignature other = (MethodSignature) obj;
		if (signature == null) {
			if (other.signature != null)
				return false;
		} else if (!signature.equals(other.signature))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Joins with no separator: name run with signature (I) gives run(I).
		return name + signature;
	}

}
