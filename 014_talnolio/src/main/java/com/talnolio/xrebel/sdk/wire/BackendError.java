package com.talnolio.xrebel.sdk.wire;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * An error answer of the registration backend: a status, a message and the refused fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackendError {
  public String status;
  public String content;
  public List<FieldError> fieldErrors;

  public boolean isEmailInUseError() {
    // A null status is simply not this error; the constant is on the left, so nothing throws.
    return "EMAIL_IN_USE".equals(status);
  }

  public boolean hasFieldErrors() {
    return fieldErrors != null && !fieldErrors.isEmpty();
  }

  public FieldError getFirstFieldError() {
    // Throws when fieldErrors is null or empty, so check hasFieldErrors first.
    return fieldErrors.get(0);
  }
}
