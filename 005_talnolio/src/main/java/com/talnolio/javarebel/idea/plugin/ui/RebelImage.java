/*
 * Lists the plugin's icon resources by classpath path. Each constant loads its Icon once in its
 * constructor, which runs for all constants when the enum is first initialised. An AWT Image is
 * converted from that Icon only on the first getImage call and cached per constant. clearCache
 * only clears IconLoader's shared cache. It does not reset the Images already cached in the
 * constants.
 */
package com.talnolio.javarebel.idea.plugin.ui;

import com.intellij.openapi.util.IconLoader;

import java.awt.Image;

import javax.swing.Icon;

public enum RebelImage {
    /**
     * The paths start with "/", so IconLoader resolves them from the classpath root rather than
     * from this class's package.
     */
    DEBUG_16X16("/icons/debug_16x16.svg"),
    RUN_16X16("/icons/run_16x16.svg"),
    RUN_OR_DEBUG_16X16("/icons/run-or-debug_16x16.svg"),
    JREBEL_WHITE_30X30("/icons/jrebel_white_30x30.png"),
    CLOUD_SYNC_MODULE("/icons/sync_module.svg"),
    JR_LOGO("/icons/jr_logo.png"),
    XR_LOGO("/icons/xrebel_logo.png"),
    EDIT_PENCIL("/icons/edit.png"),
    CLOSE_NPS_POPUP("/icons/close_view_eclipse.png"),
    INFO_18X18("/icons/info_18x18.png"),

    BULB("/icons/bulb.svg"),
    TICKET("/icons/ticket.svg"),
    JREBEL_LOGO_XL("/icons/jrebel_logo_xl.svg"),
    BUILDING("/icons/building.svg"),
    USER("/icons/user.svg"),

    PYRAMID_JR("/icons/pyramid_jr.svg"),
    PYRAMID_CLOUD("/icons/pyramid_cloud.svg"),

    PYRAMID_JR_MUTED("/icons/pyramid_jr_muted.svg"),
    PYRAMID_RUN("/icons/pyramid_run.svg"),
    PYRAMID_RUN_16X16("/icons/pyramid_run_16x16.svg"),
    PYRAMID_RUN_BIG("/icons/pyramid_run_big.svg"),
    PYRAMID_DEBUG("/icons/pyramid_debug.svg"),
    PYRAMID_DEBUG_16x16("/icons/pyramid_debug_16x16.svg"),
    PYRAMID_DEBUG_BIG("/icons/pyramid_debug_big.svg"),

    GUIDE_CHECK("/icons/guide/done_check.svg"),
    GUIDE_UNCHECK("/icons/guide/undone_check.svg"),
    GUIDE_DOWN("/icons/guide/down.svg"),
    GUIDE_DUKE_THUMBUP("/icons/guide/illustration-duke-thumbup.png"),
    GUIDE_SETUP_COMPLETE("/icons/guide/setup_complete.svg"),
    GUIDE_LOCK("/icons/guide/lock.png"),
    GUIDE_ROCKET("/icons/guide/rocket_32x32.png"),
    GUIDE_UP("/icons/guide/up.svg"),
    GUIDE_ERROR("/icons/guide/error.png"),
    GUIDE_HEADER("/icons/guide/header_logo.svg"),
    GUIDE_TOOL_WINDOW("/icons/guide/guide_tool_window.svg"),
    GUIDE_TOOL_WINDOW_16x16("/icons/guide/guide_tool_window_16x16.svg"),
    GUIDE_HELP("/icons/guide/help.svg"),

    JRCONSOLE_ERROR("/icons/console/pyramid_console_error.svg"),
    JRCONSOLE_WARN("/icons/console/pyramid_console_warning.svg"),
    JRCONSOLE_INFO("/icons/console/pyramid_console_success.svg"),
    JRCONSOLE_NORMAL("/icons/console/pyramid_console_default.svg"),
    JRCONSOLE_NORMAL_16x16("/icons/console/pyramid_console_default_16x16.svg"),

    BROKER_MODULE_BLUE("/icons/broker/module-blue.svg"),
    BROKER_MODULE_GRAY("/icons/broker/module-gray.svg"),
    BROKER_MODULE_GREEN("/icons/broker/module-green.svg"),
    BROKER_MODULE_RED("/icons/broker/module-red.svg"),
    BROKER_MODULE_YELLOW("/icons/broker/module-yellow.svg"),
    BROKER_JVM("/icons/broker/jvm.svg"),
    BROKER_JVM_GRAY("/icons/broker/jvm-gray.svg"),
    BROKER_ZONE("/icons/broker/zone.svg"),
    BROKER_ZONE_GRAY("/icons/broker/zone-gray.svg"),
    BROKER_BROKER_GREEN("/icons/broker/broker-green.svg"),
    BROKER_BROKER_RED("/icons/broker/broker-red.svg"),

    BROKER_MENU_CONNECT("/icons/broker/menu-connect.svg"),
    BROKER_MENU_DEBUG("/icons/broker/menu-debug.svg"),
    BROKER_MENU_DELETE("/icons/broker/menu-delete.svg"),
    BROKER_MENU_DISCONNECT("/icons/broker/menu-disconnect.svg"),
    BROKER_MENU_REFRESH("/icons/broker/menu-refresh.svg"),
    BROKER_MENU_SYNC("/icons/broker/menu-sync.svg"),
    BROKER_MENU_SYNC_MODULE("/icons/broker/menu-.svg");

    private final Icon icon;
    /**
     * This field is not final because getImage fills it later. It is guarded by the constant's own
     * monitor through the synchronized getter.
     */
    private Image image;

    RebelImage(String imagePath) {
        // Loading relative to RebelImage ties resource lookup to the class loader that loaded this
        // enum.
        this.icon = IconLoader.getIcon(imagePath, RebelImage.class);
    }

    public Icon getIcon() {
        return icon;
    }

    // image is created lazily on first request
    public synchronized Image getImage() {
        // The check and the assignment both run under the constant's lock, so concurrent callers
        // share a single Image and the conversion runs at most once per constant.
        if (image == null) {
            image = IconLoader.toImage(this.icon);
        }
        return image;
    }

    /**
     * This static call clears IconLoader's cache for every constant at once. Icons already held in
     * the icon fields and cached Images stay as they are.
     */
    public static void clearCache() {
        IconLoader.clearCache();
    }
}
