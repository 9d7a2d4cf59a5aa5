package com.talnolio.xrebel.licensing;

public class LicensingMessageException extends LicensingException {

  private static final long serialVersionUID = 1337L;

  private final String message;

  public LicensingMessageException(String message) {
    this(message, null);
  }

  public LicensingMessageException(String message, LicensingException.ErrorCode code) {
    super(code);
    this.message = message;
  }

  @Override
  public String getMessage() {
    return message;
  }

}
