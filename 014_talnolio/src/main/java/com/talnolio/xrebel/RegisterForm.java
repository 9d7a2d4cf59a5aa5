/*
 * Holds the six registration fields read from request parameters and checks them on demand. The
 * constructor captures each value once, already trimmed. validate must be called separately; it
 * stops at the first failing field and reports that field by name in a ValidationError.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.wire.ValidationError;
import com.talnolio.xrebel.util.EmailValidator;

public class RegisterForm {
  public final String firstName;
  public final String lastName;
  public final String email;
  public final String phone;
  public final String company;
  public final boolean acceptTerms;

  /**
   * Returns null for an absent parameter and the trimmed text otherwise, so every later check has
   * to cope with null.
   */
  private String readParameter(XrHttpIntegrationRequest request, String name) {
    String val = request.getParameter(name);
    if (val != null) val = val.trim();
    return val;
  }

  public RegisterForm(XrHttpIntegrationRequest request) {
    this.firstName = readParameter(request, "firstName");
    this.lastName = readParameter(request, "lastName");
    this.email = readParameter(request, "email");
    this.phone = readParameter(request, "phone");
    this.company = readParameter(request, "company");
    // Only the exact text "true", after trimming, sets the flag; "TRUE", "on" or a missing
    // parameter all give false.
    this.acceptTerms = "true".equals(readParameter(request, "acceptTerms"));
  }

  /**
   * Checks run in field order and the first failure throws, so a form with both a blank first name
   * and a bad email reports only firstName.
   */
  public void validate() throws ValidationError {
    if (!isLengthInRange(firstName, 1, 150)) throw new ValidationError("firstName", "First name length has to be between 1 and 150");
    if (!isLengthInRange(lastName, 1, 150)) throw new ValidationError("lastName", "Last name length has to be between 1 and 150");
    if (!isValidEmail(email)) throw new ValidationError("email", "Invalid email '" + email + "'");
    if (!hasMinDigits(phone, 5)) throw new ValidationError("phone", "Invalid phone");
    if (!isLengthInRange(company, 1, 150)) throw new ValidationError("company", "Company length has to be between 1 and 150");
    if (!acceptTerms) throw new ValidationError("acceptTerms", "License terms have to be accepted");
  }

  private boolean isLengthInRange(String value, int minLength, int maxLength) {
    if (value == null) return false;
    // Length is measured after trimming, so a whitespace-only value counts as 0 and fails a
    // minimum of 1.
    return value.trim().length() >= minLength && value.trim().length() <= maxLength;
  }

  private boolean isValidEmail(String email) {
    return EmailValidator.isValid(email);
  }

  private boolean hasMinDigits(String phone, int minDigits) {
    if (phone == null) return false;
    // A -1 from countDigits is below any positive minimum, so one letter anywhere in the number
    // rejects it outright.
    return countDigits(phone) >= minDigits;
  }

  // Counts digits, skipping common phone separators; returns -1 on any other character
  private int countDigits(String str) {
    // Example: "+1 (555) 12" skips the plus, the spaces and the parentheses and counts the digits
    // 1, 5, 5, 5, 1 and 2 to give 6, which passes the minimum of 5.
    int digits = 0;
    for(int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch(c) {
        case '+':
        case '-':
        case ' ':
        case '/':
        case '(':
        case ')':
          break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          digits++;
          break;
        default:
          return -1;
      }
    }
    return digits;
  }

  @Override
  public String toString() {
    return String.format("RegisterForm(firstName=%s, lastName=%s, email=%s, phone=%s, company=%s, acceptTerms=%s)",
            firstName, lastName, email, phone, company, acceptTerms);
  }
}
