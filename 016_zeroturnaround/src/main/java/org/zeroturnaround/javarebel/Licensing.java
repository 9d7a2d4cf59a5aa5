package org.zeroturnaround.javarebel;

/**
 * The licensing of the agent that the IDE runs: it activates a licence from a key that a licensing
 * service issued. The key's signature decides; nothing here makes a key.
 */
public interface Licensing {

  /**
   * A failed activation is thrown as ActivationException. Its fault code tells a pending
   * activation from other failures.
   */
  SDKLicenseInfo activateFromKey(String key, String userId) throws ActivationException;

  /** The licence in force, or null while none is (a licensing that has activated nothing). */
  default SDKLicenseInfo getLicenseInfo() {
    return null;
  }

  /**
   * Asks the licensing service to send the email that confirms a pending activation again; a
   * licensing without pending activations has nothing to send.
   */
  default void resendEmailVerification() {
  }

  /** The licence in force after an activation. */
  interface SDKLicenseInfo {

    boolean isValid();

    boolean isEvaluation();

    LicenseSource getLicenseSource();
  }

  /** An activation that failed; the fault code says why. */
  class ActivationException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The licence is activated once the user confirms the email address. */
    public static final int FAULT_MANAGED_LICENSE_PENDING = 26;

    private final int faultCode;
    private final LicensingMessage licensingMessage;

    public ActivationException(int faultCode, Throwable cause, LicensingMessage licensingMessage) {
      // The message text doubles as the exception message, which is null when no message is given.
      super(licensingMessage != null ? licensingMessage.getText() : null, cause);
      this.faultCode = faultCode;
      this.licensingMessage = licensingMessage;
    }

    public int getFaultCode() {
      return faultCode;
    }

    public String getErrorText() {
      return licensingMessage != null ? licensingMessage.getText() : null;
    }

    /** Whether the activation waits for the user to confirm the email address. */
    public boolean isPending() {
      // This uses the static helper, so both give the same answer.
      return isManagedLicensePendingException(this);
    }

    public static boolean isManagedLicensePendingException(ActivationException e) {
      // A null argument throws NullPointerException.
      return e.getFaultCode() == FAULT_MANAGED_LICENSE_PENDING;
    }

    @Override
    public String toString() {
      // Without a message, "null" stands in place of the text.
      return "ActivationException{faultCode=" + faultCode + ", " + getErrorText() + "}";
    }
  }
}
