// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util;

import java.util.Arrays;

public final class BuildNumber implements Comparable<BuildNumber> {
    private final String productCode;
    private final int[] components;

    public BuildNumber(String productCode, int... components) {
        this.productCode = productCode;
        this.components = components;
    }

    public static BuildNumber fromString(String version) {
        if (version == null || version.isEmpty()) return null;
        String code = "";
        String rest = version;
        int dash = version.indexOf('-');
        if (dash >= 0) { code = version.substring(0, dash); rest = version.substring(dash + 1); }
        String[] parts = rest.split("\\.");
        int[] c = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try { c[i] = "SNAPSHOT".equals(parts[i]) || "*".equals(parts[i]) ? Integer.MAX_VALUE : Integer.parseInt(parts[i]); }
            catch (NumberFormatException e) { return null; }
        }
        return new BuildNumber(code, c);
    }

    @Override public int compareTo(BuildNumber o) {
        int n = Math.max(components.length, o.components.length);
        for (int i = 0; i < n; i++) {
            int a = i < components.length ? components[i] : 0, b = i < o.components.length ? o.components[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }
    public String getProductCode() { return productCode; }
    public int getBaselineVersion() { return components[0]; }
    public int[] getComponents() { return components.clone(); }
    public String asString() { return toString(); }
    public String asStringWithoutProductCode() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < components.length; i++) { if (i > 0) b.append('.'); b.append(components[i]); }
        return b.toString();
    }
    @Override public String toString() {
        StringBuilder b = new StringBuilder(productCode.isEmpty() ? "" : productCode + "-");
        for (int i = 0; i < components.length; i++) { if (i > 0) b.append('.'); b.append(components[i]); }
        return b.toString();
    }
    /**
     * Ignores the product code, unlike the platform, so "IC-1.2" equals "IU-1.2" here.
     */
    @Override public boolean equals(Object o) { return o instanceof BuildNumber && Arrays.equals(components, ((BuildNumber) o).components); }
    @Override public int hashCode() { return Arrays.hashCode(components); }
}
