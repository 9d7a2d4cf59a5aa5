package com.talnolio.xrebel.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an email address typed into the UI's forms (registration, feedback): one
 * '@', no spaces, and a dot in the domain part. Null is not valid.
 */
public final class EmailValidator {

  private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

  private EmailValidator() {
  }

  public static boolean isValid(String email) {
    return email != null && EMAIL.matcher(email.trim()).matches();
  }
}
