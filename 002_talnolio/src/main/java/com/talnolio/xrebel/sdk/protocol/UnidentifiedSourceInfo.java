/*
 * A SourceInfo of the unidentified type that carries only a free-text label; labelString returns
 * that label unchanged, and it may be null.
 */
package com.talnolio.xrebel.sdk.protocol;

public class UnidentifiedSourceInfo extends SourceInfo {
    public final String label;
    
    private UnidentifiedSourceInfo() {
        this.label = null;
    }
    
    public UnidentifiedSourceInfo(String label) {
        super(SourceInfo.SourceInfoType.unidentified);
        this.label = label;
    }

    @Override
    public String toString() {
        // The printed name is NoContextInfo, not the class name.
        return "NoContextInfo [label=" + label + "]";
    }

    @Override
    public String labelString() {
        return this.label;
    }
}
