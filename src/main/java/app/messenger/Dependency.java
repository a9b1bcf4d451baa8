/*
 * Immutable name/version value with a create factory, eager null checks on both parts, value
 * equality and a "name/version" string form.
 */
package app.messenger;

/**
 * A library's name and version, as reported in the version string of VersionInfoComponent.
 */
public final class Dependency {
    private final String name;
    private final String version;

    private Dependency(String name, String version) {
        // Both parts are checked here, so equals and hashCode can call methods on them without
        // further null checks.
        if (name == null) {
            throw new NullPointerException("Null name");
        }
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.name = name;
        this.version = version;
    }

    public static Dependency create(String name, String version) {
        return new Dependency(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Dependency)) {
            return false;
        }
        Dependency other = (Dependency) o;
        return name.equals(other.name) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        // Name hash times 1000003, then XOR with the version hash; uses the same fields as equals,
        // so equal values always hash alike.
        return name.hashCode() * 1000003 ^ version.hashCode();
    }

    @Override
    public String toString() {
        // Example: create("lib", "1.0") prints as lib/1.0.
        return name + "/" + version;
    }
}
