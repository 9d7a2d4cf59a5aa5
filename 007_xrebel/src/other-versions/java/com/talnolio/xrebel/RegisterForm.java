/*
 * Holds the online registration fields read from request parameters and checks them. The
 * constructor trims each value and turns acceptTerms into a boolean. validate then checks the
 * fields in a fixed order and throws a ValidationError naming the first field that fails, so each
 * call reports only one problem. toString lists every field and is what LicensingRoute logs.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.wire.ValidationError;

public class RegisterForm {

  public final String firstName;
  public final String lastName;
  public final String email;
  public final String phone;
  public final String company;
  public final boolean acceptTerms;

  public RegisterForm(XrHttpServletRequest req) {
    this.firstName = readParameter(req, "firstName");
    this.lastName = readParameter(req, "lastName");
    this.email = readParameter(req, "email");
    this.phone = readParameter(req, "phone");
    this.company = readParameter(req, "company");
    // Only the exact lowercase text 'true', after trimming, counts as acceptance; 'TRUE', 'on' or
    // a missing parameter give false.
    this.acceptTerms = "true".equals(readParameter(req, "acceptTerms"));
  }

  private String readParameter(XrHttpServletRequest req, String param) {
    String value = req.getParameter(param);
    // Missing parameters stay null rather than becoming empty strings, so validate must treat null
    // as invalid.
    return value != null ? value.trim() : null;
  }

  public void validate() throws ValidationError {
    if (!isLengthBetween(firstName, 1, 150)) {
      throw new ValidationError("firstName", "First name length has to be between 1 and 150");
    }

    if (!isLengthBetween(lastName, 1, 150)) {
      throw new ValidationError("lastName", "Last name length has to be between 1 and 150");
    }

    if (!isValidEmail(email)) {
      throw new ValidationError("email", "Invalid email '" + email + "'");
    }

    if (!isValidPhone(phone, 5)) {
      throw new ValidationError("phone", "Invalid phone");
    }

    if (!isLengthBetween(company, 1, 150)) {
      throw new ValidationError("company", "Company length has to be between 1 and 150");
    }

    if (!acceptTerms) {
      throw new ValidationError("acceptTerms", "License terms have to be accepted");
    }
  }

  /**
   * Null fails. Whitespace-only input also fails because it trims to length 0, e.g. '  ' gives 0,
   * below the minimum of 1.
   */
  private boolean isLengthBetween(String s, int from, int to) {
    return s != null && s.trim().length() >= from && s.trim().length() <= to;
  }

  private boolean isValidEmail(String email) {
    return EmailValidator.isValid(email);
  }

  // Accepts digits and the separators " -/+()", requires a minimum number of digits
  private boolean isValidPhone(String phone, int atLeastDigits) {
    if (phone == null) {
      return false;
    }
    int digits = 0;

    for (int i = 0; i < phone.length(); ++i) {
      switch (phone.charAt(i)) {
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
        ++digits;
        break;
      case ' ':
      case '-':
      case '/':
      case '+':
      case '(':
      case ')':
        break;
      default:
        return false;
      }
    }
    // Example with a minimum of 5: '+1 (555) 12' has six digits and passes, '12-34' has four and
    // fails, and '555 12x' fails at 'x'. An empty string counts zero digits and fails.
    return digits >= atLeastDigits;
  }

  @Override
  public String toString() {
    return String.format(
        "RegisterForm(firstName=%s, lastName=%s, email=%s, phone=%s, company=%s, acceptTerms=%s)",
        firstName, lastName, email, phone, company, acceptTerms);
  }
}
