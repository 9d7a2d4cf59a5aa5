package com.talnolio.javarebel.idea.plugin.guide.ui;

import org.jetbrains.annotations.Nullable;

public enum GuideCommand {
    OPEN_LICENSE_ACTIVATION("action://openLicenseActivation"),
    OPEN_FREE_TRIAL("action://openFreeTrial"),
    OPEN_STARTUP_SETTINGS_PAGE("action://openStartupPage"),
    OPEN_STARTUP_IDE("action://openStartupIde"),
    OPEN_STARTUP_CLI("action://openStartupCli"),
    OPEN_STARTUP_REMOTE("action://openStartupRemote"),
    OPEN_STARTUP_BROKER("action://openStartupBroker"),
    OPEN_PROJECTS_LIST_PAGE("action://openProjectListPage"),
    OPEN_JREBEL_CONSOLE("action://openJRebelConsole");

    private final String link;

    GuideCommand(String link) {
        this.link = link;
    }

    public String link() {
        return link;
    }

    @Nullable
    public static GuideCommand fromLink(String link) {
        if (link == null) {
            return null;
        }
        for (GuideCommand command : values()) {
            if (command.link.equalsIgnoreCase(link)) {
                return command;
            }
        }
        return null;
    }
}
