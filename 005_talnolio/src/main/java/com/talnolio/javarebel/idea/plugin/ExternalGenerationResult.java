package com.talnolio.javarebel.idea.plugin;

import java.nio.file.Path;

/**
 * Holds the outcome of asking the external build tool for rebel.xml and the configuration details if it succeeded
 */
public class ExternalGenerationResult {
    private final Code code;
    private String rebelXmlContent;
    private Path rebelXmlPath;

    /**
     * Content and path start null and are only filled in through the setters, normally just for an
     * OK result.
     */
    private ExternalGenerationResult(final Code code) {
        this.code = code;
    }

    public static ExternalGenerationResult ok() {
        return new ExternalGenerationResult(Code.OK);
    }

    public static ExternalGenerationResult unsupported() {
        return new ExternalGenerationResult(Code.UNSUPPORTED);
    }

    /**
     * Maps to MISSING_PLUGIN: the tool was recognized but lacks the plugin needed to produce
     * rebel.xml.
     */
    public static ExternalGenerationResult buildNotConfigured() {
        return new ExternalGenerationResult(Code.MISSING_PLUGIN);
    }

    public static ExternalGenerationResult failed() {
        return new ExternalGenerationResult(Code.FAILED);
    }

    public Code getCode() {
        return code;
    }

    public String getRebelXmlContent() {
        return rebelXmlContent;
    }

    public Path getRebelXmlPath() {
        return rebelXmlPath;
    }

    public void setRebelXmlContent(final String rebelXmlContent) {
        this.rebelXmlContent = rebelXmlContent;
    }

    public void setRebelXmlPath(final Path rebelXmlPath) {
        this.rebelXmlPath = rebelXmlPath;
    }

    @Override
    public String toString() {
        return "ExternalGenerationResult{" +
               "code=" + code +
               ", rebelXmlContent='" + rebelXmlContent + '\'' +
               ", rebelXmlPath=" + rebelXmlPath +
               '}';
    }

    public enum Code {
        OK, // Tool is set up, rebel.xml detected
        UNSUPPORTED, // Unrecognized build tool
        MISSING_PLUGIN, // Build tool is recognized but requisite plugin is missing
        FAILED; // Problem while fetching rebel.xml, but did find build tool

        /**
         * True for every code except UNSUPPORTED, so MISSING_PLUGIN and FAILED still count as a
         * recognized build tool.
         */
        public boolean detected() {
            return this != UNSUPPORTED;
        }

        public boolean isOk() {
            return this == OK;
        }
    }
}
