/*
 * Collects the names of ${...} placeholders used in an XML configuration string. The constructor
 * parses the content at once and walks a fixed set of tag paths: classpath dir/jar/dirset/jarset,
 * war, and web link dir/jar. At the end of each path it reads one attribute and records every
 * placeholder name it finds in a shared set. getProjectIds then keeps only the names that start
 * with "rebel.projectpath." and strips that prefix.
 */
package com.talnolio.jrebel.configuration;

import com.talnolio.jrebel.remoting.util.XmlUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nanoxml.XMLElement;

import org.apache.commons.lang3.StringUtils;

public class ProjectIdsExtractor {

    private static final String XML_ELEMENT_WAR = "war";
    private static final String XML_ATTRIBUTE_WAR_FILE = "file";
    private static final String XML_ATTRIBUTE_WAR_DIR = "dir";

    private static final String XML_ELEMENT_CLASSPATH = "classpath";
    private static final String XML_ELEMENT_DIR = "dir";
    private static final String XML_ELEMENT_JAR = "jar";
    private static final String XML_ELEMENT_JARSET = "jarset";
    private static final String XML_ELEMENT_DIRSET = "dirset";
    private static final String XML_ELEMENT_WEB = "web";
    private static final String XML_ELEMENT_WEB_LINK = "link";
    private static final String XML_ATTRIBUTE_NAME = "name";
    private static final String XML_ATTRIBUTE_BASEDIR = "dir";

    /**
     * Group 1 is everything between "${" and the first "}", so "${a}/x/${b}" yields a and b, and
     * "${}" yields the empty name.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * Filled only during construction. As a set it collapses repeated placeholders. getVariables
     * hands out this same instance.
     */
    private final Set<String> variables = new HashSet<String>();
    private final String content;

    /**
     * Every variable is known once the constructor returns, because parse runs here and nothing
     * else adds to the set.
     */
    public ProjectIdsExtractor(String content) {
        this.content = content;
        parse();
    }

    public Set<String> getVariables() {
        return variables;
    }

    /**
     * For example, "rebel.projectpath.core" gives "core". A variable named exactly
     * "rebel.projectpath." gives an empty id, and names without the prefix are dropped.
     */
    public Set<String> getProjectIds() {
        Set<String> ids = new HashSet<String>(variables.size());
        for (String variable : variables) {
            if (variable.startsWith("rebel.projectpath.")) {
                ids.add(variable.substring("rebel.projectpath.".length()));
            }
        }
        return ids;
    }

    private void parse() {
        XMLElement root = XmlUtil.parse(content);
        // Each call starts from the root and descends one tag per list entry. The attribute is
        // read only on the elements reached by the last tag.
        extractVarsFromTags(root, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_DIR));
        extractVarsFromTags(root, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_JAR));
        // For dirset and jarset the attribute read is "dir", the base directory, rather than
        // "name".
        extractVarsFromTags(root, XML_ELEMENT_DIR, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_DIRSET));
        extractVarsFromTags(root, XML_ELEMENT_DIR, Arrays.asList(XML_ELEMENT_CLASSPATH, XML_ELEMENT_JARSET));

        extractVarsFromTags(root, XML_ATTRIBUTE_WAR_DIR, Collections.singletonList(XML_ELEMENT_WAR));
        extractVarsFromTags(root, XML_ATTRIBUTE_WAR_FILE, Collections.singletonList(XML_ELEMENT_WAR));

        extractVarsFromTags(root, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_WEB, XML_ELEMENT_WEB_LINK, XML_ELEMENT_DIR));
        extractVarsFromTags(root, XML_ATTRIBUTE_NAME, Arrays.asList(XML_ELEMENT_WEB, XML_ELEMENT_WEB_LINK, XML_ELEMENT_JAR));
    }

    private void extractVarsFromTags(XMLElement parentElement, String attribute, List<String> tagHierarchy) {
        if (parentElement == null) return;
        // An empty remaining path means this element is the one whose attribute holds
        // placeholders.
        if (tagHierarchy.isEmpty()) {
            extractVarsFromAttribute(parentElement, attribute);
        } else {
            // The subList drops the first tag at each level. For example, [web, link, jar] visits
            // the web children, then their link children, then their jar children, and finally
            // reads the attribute.
            for (XMLElement childElement : XmlUtil.getChildElements(parentElement, tagHierarchy.get(0))) {
                extractVarsFromTags(childElement, attribute, tagHierarchy.subList(1, tagHierarchy.size()));
            }
        }
    }

    private void extractVarsFromAttribute(final XMLElement element, final String attribute) {
        if (element == null) return;
        String value = XmlUtil.getAttribute(element, attribute);
        addVariables(value);
    }

    private void addVariables(String value) {
        // A missing, empty or whitespace-only attribute contributes no variables.
        if (StringUtils.isBlank(value)) return;
        Matcher matcher = VARIABLE_PATTERN.matcher(value);
        int pos = 0;
        // find(pos) resets the matcher and searches from pos. Moving pos to the end of each match
        // steps through "${a}-${b}": the first match ends at 4, so the next search finds b.
        while (matcher.find(pos)) {
            String name = matcher.group(1);
            variables.add(name);
            pos = matcher.end();
        }
    }
}
