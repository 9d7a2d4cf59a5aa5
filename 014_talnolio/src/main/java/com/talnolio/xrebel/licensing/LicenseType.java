package com.talnolio.xrebel.licensing;

public enum LicenseType {

  UNKNOWN("unknown"),

  TRIAL("evaluation"),

  EVALUATION("evaluation"),
  DEDICATED("dedicated"),

  MANAGED("managed");

  String name;

  LicenseType(String name) {
    this.name = name;
  }

  /**
   * Resolves type by name.
   *
   * @param typeName
   *          Type to resolve.
   * @return Resolved type.
   */
  public static LicenseType parse(String typeName) {
    for (LicenseType type : LicenseType.values()) {
      if (type.name().equalsIgnoreCase(typeName)) {
        return type;
      }
    }
    return UNKNOWN;
  }
}
