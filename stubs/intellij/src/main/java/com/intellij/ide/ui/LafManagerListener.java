// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

public interface LafManagerListener {
    Topic<LafManagerListener> TOPIC = new Topic<>("LookAndFeel", LafManagerListener.class);
    void lookAndFeelChanged(Object source);
}
