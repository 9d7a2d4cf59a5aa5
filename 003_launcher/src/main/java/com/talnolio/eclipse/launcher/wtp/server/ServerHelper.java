/*
 * Reads and writes WTP server attributes on platform versions that may or may not expose public
 * getAttribute/setAttribute methods. Each accessor looks up the public method by reflection on
 * first use and caches it in a static field. If the lookup fails with NoSuchMethodException, it
 * sets the shared flag and falls back to casting to the internal Server or ServerWorkingCopy
 * classes. The flag is shared by every accessor, so one failed lookup switches all of them to the
 * internal path. The inspect methods log a server's attributes, internal map and modules for
 * diagnosis.
 */
package com.talnolio.eclipse.launcher.wtp.server;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerAttributes;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.internal.Base;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;

public class ServerHelper {
    private static final Logger log = LoggerFactory.getInstance(ServerHelper.class);
    // set when the WTP API has no public get/setAttribute; the internal classes are used instead
    private static boolean noPublicAPIForGetSetAttribute = false;

    /**
     * Cached reflective handles, each filled by the first call of its own accessor. A handle stays
     * null when its lookup fails. A SecurityException leaves both the handle null and the flag
     * unset, so the lookup is tried again on the next call.
     */
    private static Method getAttributeInt;
    private static Method setAttributeInt;
    private static Method getAttributeString;
    private static Method setAttributeString;
    private static Method getAttributeMap;

    /**
     * Returns the int attribute, or defaultValue if it is unset. Returns -1 when neither the
     * public method nor an internal class applies, or when the reflective call throws.
     */
    public static int getAttribute(IServerAttributes attrs, String name, int defaultValue) {
        if (getAttributeInt == null) {
            try {
                getAttributeInt = IServerAttributes.class.getDeclaredMethod("getAttribute", String.class, int.class);
            } catch (SecurityException e) {
                log.error(e);
            } catch (NoSuchMethodException e) {
                noPublicAPIForGetSetAttribute = true;
            }
        }
        if (noPublicAPIForGetSetAttribute) {
            if (attrs instanceof ServerWorkingCopy) {
                return ((ServerWorkingCopy)attrs).getAttribute(name, defaultValue);
            } else if (attrs instanceof Server)
                return ((Server)attrs).getAttribute(name, defaultValue);
            else
                return -1;
        }
        try {
            // invoke boxes the int default and returns an Integer, which is unboxed here.
            return ((Integer)getAttributeInt.invoke(attrs, name, defaultValue)).intValue();
        } catch (Exception e) {
            log.error(e);
            return -1;
        }
    }

    /**
     * Tries the names in order and returns the first non-null value. For example, with names a and
     * b where only b is set, it returns b's value; if none is set, it returns defaultValue.
     */
    public static String getFirstAttribute(IServerAttributes attrs, String defaultValue, String... names) {
        for (int i = 0; i < names.length; i++) {
            // The cast selects the String overload, and the null default makes an unset name read
            // as null, so the loop can move on.
            String val = getAttribute(attrs, names[i], (String)null);
            if (val != null)
                return val;
        }
        return defaultValue;
    }

    /**
     * Uses the same lookup-and-fallback scheme as the int accessor; returns null when no path
     * applies or the call fails.
     */
    public static String getAttribute(IServerAttributes attrs, String name, String defaultValue) {
        if (getAttributeString == null) {
            try {
                getAttributeString = IServerAttributes.class.getDeclaredMethod("getAttribute", String.class, String.class);
            } catch (SecurityException e) {
                log.error(e);
            } catch (NoSuchMethodException e) {
                noPublicAPIForGetSetAttribute = true;
            }
        }
        if (noPublicAPIForGetSetAttribute) {
            if (attrs instanceof ServerWorkingCopy) {
                return ((ServerWorkingCopy)attrs).getAttribute(name, defaultValue);
            } else if (attrs instanceof Server)
                return ((Server)attrs).getAttribute(name, defaultValue);
            else
                return null;
        }
        try {
            return (String)getAttributeString.invoke(attrs, name, defaultValue);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getAttribute(IServerAttributes attrs, String name, Map<String, String> defaultValue) {
        log.trace("getAttribute. attrs: " + attrs + " name: " + name + " defaultValue: " + defaultValue + " noPublicAPIForGetSetAttribute: "
                + noPublicAPIForGetSetAttribute);
        if (getAttributeMap == null) {
            try {
                getAttributeMap = IServerAttributes.class.getDeclaredMethod("getAttribute", String.class, Map.class);
            } catch (SecurityException e) {
                log.error(e);
            } catch (NoSuchMethodException e) {
                noPublicAPIForGetSetAttribute = true;
            }
        }
        if (noPublicAPIForGetSetAttribute) {
            if (attrs instanceof ServerWorkingCopy) {
                return ((ServerWorkingCopy)attrs).getAttribute(name, defaultValue);
            } else if (attrs instanceof Server)
                return ((Server)attrs).getAttribute(name, defaultValue);
            else
                return null;
        }
        try {
            return (Map<String, String>)getAttributeMap.invoke(attrs, name, defaultValue);
        } catch (Exception e) {
            log.error(e);
            return null;
        }

    }

    /**
     * Logs the class and a fixed list of attribute names, then the internal attribute map and the
     * modules. Any Throwable is caught and logged, so inspection cannot throw into the caller.
     */
    public static void inspectserver(IServer server) {
        try {
            log.info("inspectserver. server: " + server);
            log.info("attrs class " + server.getClass().getName());

            inspectserverAttribute(server, "id");
            inspectserverAttribute(server, "id-set");
            inspectserverAttribute(server, "server-type-id");
            inspectserverAttribute(server, "hostname");
            inspectserverAttribute(server, "start-timeout");
            inspectserverAttribute(server, "stop-timeout");

            inspectserverAttribute(server, "name");
            inspectserverAttribute(server, "profile-dir");
            inspectserverAttribute(server, "profile-name");
            inspectserverAttribute(server, "cell-name");
            inspectserverAttribute(server, "node-name");
            inspectserverAttribute(server, "server-name");
            inspectserverAttribute(server, "serverName");
            inspectserverAttribute(server, "SERVER_NAME");
            inspectserverAttribute(server, "server-location");
            inspectserverAttribute(server, "DOMAIN_DIRECTORY");

            inspectAttributesMap(server);
            inspectModules(server.getModules());
            log.info("");
            log.info("");
            log.info("");
        } catch (Throwable e) {
            log.info("Failed to inspect server - " + e.toString());
        }
    }

    private static void inspectAttributesMap(IServer server) {
        // Reads the private field named map that is declared on Server's superclass, making it
        // accessible first. This depends on the internal class layout, and nothing is logged if no
        // such field exists.
        Field[] fields = Server.class.getSuperclass().getDeclaredFields();
        log.info("get data from Server superclass");
        for (Field field : fields) {
            if (field.getName().equals("map")) {
                field.setAccessible(true);
                try {
                    log.info("map value " + field.get(server).toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void inspectModules(IModule[] modules) {
        // A null module array is skipped rather than logged.
        if (modules == null) {
            return;
        }
        log.info("modules length " + modules.length);
        for (IModule mod : modules) {
            log.info("module " + mod);
        }
    }

    @SuppressWarnings("unchecked")
    private static void inspectserverAttribute(IServer attrs, String name) {
        // Tries each internal getter type in turn with a sentinel default, and the last type that
        // returns a non-default value wins. So a String value overrides an int, an int overrides a
        // list, and a list overrides a map.
        Object val = null;
        if (attrs instanceof Base) {
            Base base = (Base)attrs;
            Map<String, String> map = base.getAttribute(name, (Map<String, String>)null);
            if (map != null)
                val = map;

            List<String> list = base.getAttribute(name, (List<String>)null);
            if (list != null)
                val = list;
            // -123777 serves as a sentinel default: getting it back means no int value was found.
            int ret = base.getAttribute(name, -123777);
            if (ret != -123777)
                val = ret;

            String ret1 = base.getAttribute(name, "-123777");
            if (!"-123777".equals(ret1))
                val = ret1;
            // Logged at trace level, and only when the attribute is set or some getter found a
            // value.
            if (base.isAttributeSet(name) || val != null) {
                log.trace("inspectserverAttribute. name: " + name + " isSet: " + base.isAttributeSet(name) + " val: " + val);
            }
        }
    }

    /**
     * Writes through the public method when it is available. Otherwise it writes only when the
     * working copy is the internal ServerWorkingCopy; other types are left unchanged with no log
     * entry. Reflective failures are logged, not thrown.
     */
    public static void setAttribute(IServerWorkingCopy workingCopy, String name, int value) {
        if (setAttributeInt == null) {
            try {
                setAttributeInt = IServerWorkingCopy.class.getDeclaredMethod("setAttribute", String.class, int.class);
            } catch (SecurityException e) {
                log.error(e);
            } catch (NoSuchMethodException e) {
                noPublicAPIForGetSetAttribute = true;
            }
        }
        if (noPublicAPIForGetSetAttribute) {
            if (workingCopy instanceof ServerWorkingCopy) {
                ((ServerWorkingCopy)workingCopy).setAttribute(name, value);
            }
        } else {
            try {
                setAttributeInt.invoke(workingCopy, name, value);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Removes an attribute by setting its String value to null, using the String setter handle
     * with the same public-or-internal choice as setAttribute.
     */
    public static void removeAttribute(IServerWorkingCopy workingCopy, String name) {
        if (setAttributeString == null) {
            try {
                setAttributeString = IServerWorkingCopy.class.getDeclaredMethod("setAttribute", String.class, String.class);
            } catch (SecurityException e) {
                log.error(e);
            } catch (NoSuchMethodException e) {
                noPublicAPIForGetSetAttribute = true;
            }
        }
        if (noPublicAPIForGetSetAttribute) {
            if (workingCopy instanceof ServerWorkingCopy) {
                ((ServerWorkingCopy)workingCopy).setAttribute(name, (String)null);
            }
        } else {
            try {
                setAttributeString.invoke(workingCopy, name, null);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }
}
