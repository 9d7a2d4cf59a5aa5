package org.zeroturnaround.jrebel.ide.common.notifications;

/** The part of the product a user notification is about (it picks the notification's icon). */
public enum Area {
  IDE, JREBEL, REMOTING
}
