// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public final class JDOMUtil {
    private JDOMUtil() {}
    public static Element load(File file) throws JDOMException, IOException {
        return new SAXBuilder().build(file).getRootElement();
    }
    public static Element load(Path file) throws JDOMException, IOException {
        return load(file.toFile());
    }
}
