package org.zeroturnaround.jrebel.client.licensing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * What the user enters in the trial form. {@link #toString()} is the query string ("?name=...&...")
 * of the form GET; {@link #toJson()} the body of the form POST.
 */
public class TrialRegistrationFormData {

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String registeredVia;

  public TrialRegistrationFormData(String firstName, String lastName, String email, String registeredVia) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.registeredVia = registeredVia;
  }

  public String getEmail() {
    return email;
  }

  /** null when the form was not opened from a particular place. */
  public String getRegisteredVia() {
    return registeredVia;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    // registeredVia is in neither the JSON nor the query string.
    json.put("first_name", firstName);
    json.put("last_name", lastName);
    json.put("email", email);
    return json;
  }

  @Override
  public String toString() {
    // Null fields become empty values, and spaces encode as "+": "Ann Lee" gives "Ann+Lee".
    return "?first_name=" + encode(firstName) + "&last_name=" + encode(lastName) + "&email=" + encode(email);
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      // Java always supports UTF-8, so this is not reached.
      throw new IllegalStateException(e);
    }
  }
}
