/*
 * Immutable pair of an entry point name and an override flag, with value equality on both fields
 * so it can serve as a map key or be compared across configurations.
 */
package com.talnolio.xrebel.profilingconf;

/**
 * An entry point name together with its override flag.
 */
public class EntryPointName {

    public final String name;
    public final boolean override;

    public EntryPointName(String name, boolean override) {
        this.name = name;
        this.override = override;
    }

    /**
     * 1231 and 1237 are the values Boolean.hashCode uses for true and false, so the flag always
     * changes the hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (override ? 1231 : 1237);
        return result;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals an EntryPointName; a null
     * name equals only another null name.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EntryPointName other = (EntryPointName) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (override != other.override)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "EntryPointName {name='" + name + "', override=" + override + "}";
    }

}
