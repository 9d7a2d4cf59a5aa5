package org.zeroturnaround.jrebel.ide.common.notifications;

/** The content of a user notification; the IDE's renderer shows the kinds it knows. */
public interface MessageProducer {
}
