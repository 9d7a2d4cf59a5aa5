package com.talnolio.xrebel;

/**
 * Builds the messages of one analytics project, named by its token: an event tracked for a user,
 * or properties set on a user. The user is the distinct id (the licence e-mail); it may be null.
 */
public class MixpanelEndpoint {

  private final String token;

  public MixpanelEndpoint(String token) {
    this.token = token;
  }

  /**
   * A message that sets the given properties on the user.
   */
  public MixpanelRequest buildRequest(String distinctId, MixpanelRequest properties) {
    // The properties object is nested under "$set" as is, not copied.
    MixpanelRequest message = new MixpanelRequest(null);
    message.put("$token", token);
    message.put("$distinct_id", distinctId);
    message.put("$time", System.currentTimeMillis());
    message.put("$set", properties);
    return message;
  }

  /**
   * A message that tracks the named event for the user, with the given properties.
   */
  public MixpanelRequest buildRequest(String distinctId, String eventName, MixpanelRequest properties) {
    // The caller's properties are copied, so the token, distinct_id and time added below never
    // reach the caller's map. They override same-named keys from it.
    MixpanelRequest eventProperties = new MixpanelRequest(properties);
    eventProperties.put("token", token);
    eventProperties.put("distinct_id", distinctId);
    // Event time is in whole seconds while "$time" above is in milliseconds: 12345678 ms becomes
    // 12345.
    eventProperties.put("time", System.currentTimeMillis() / 1000);
    MixpanelRequest message = new MixpanelRequest(null);
    message.put("event", eventName);
    message.put("properties", eventProperties);
    return message;
  }
}
