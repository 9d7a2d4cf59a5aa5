// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParametersList implements Cloneable {
    private final List<String> parameters = new ArrayList<>();

    public boolean hasParameter(String parameter) { return parameters.contains(parameter); }
    public void add(String parameter) { parameters.add(parameter); }
    public void addAll(String... parameters) { Collections.addAll(this.parameters, parameters); }
    public void addAt(int index, String parameter) { parameters.add(index, parameter); }
    /**
     * Splits on whitespace only, so quoted text splits too; IntelliJ keeps quoted parts whole.
     */
    public void addParametersString(String parameters) {
        if (parameters == null) return;
        for (String p : parameters.trim().split("\\s+")) if (!p.isEmpty()) this.parameters.add(p);
    }
    public List<String> getList() { return Collections.unmodifiableList(parameters); }
    public String[] getArray() { return parameters.toArray(new String[0]); }
    public String getParametersString() {
        StringBuilder b = new StringBuilder();
        for (String p : parameters) {
            if (b.length() > 0) b.append(' ');
            b.append(p.contains(" ") ? '"' + p + '"' : p);
        }
        return b.toString();
    }
    public void clearAll() { parameters.clear(); }
    @Override public String toString() { return parameters.toString(); }
}
