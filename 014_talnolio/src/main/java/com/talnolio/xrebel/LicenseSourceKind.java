/*
 * Names where an activated license came from; LicenseStore sends the constant's name as the
 * activation type.
 */
package com.talnolio.xrebel;

public enum LicenseSourceKind {
	bundled,
	file,
	ui;
}
