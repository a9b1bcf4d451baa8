/*
 * Builds a version text of space-separated name/version tokens from the Dependency set that the
 * Firebase component container injects. When the shared ComponentRegistry holds any entries, their
 * tokens are appended. The injected part is built once in the constructor, while the registry part
 * is rebuilt on every getName call.
 */
package app.messenger;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;

import java.util.Iterator;
import java.util.Set;

public class VersionInfoComponent implements NamedItem {
    private final ComponentRegistry registry;
    private final String versionString;

    VersionInfoComponent(Set<Dependency> dependencies, ComponentRegistry registry) {
        this.versionString = buildVersionString(dependencies);
        this.registry = registry;
    }

    public static Component<NamedItem> component() {
        Component.Builder<NamedItem> builder = Component.builder(NamedItem.class);
        builder.add(com.google.firebase.components.Dependency.setOf(Dependency.class));
        builder.factory(VersionProvider.defaultProvider());
        return builder.build();
    }

    @Override
    public String getName() {
        Set<Dependency> headerComponents = registry.getComponents();
        if (headerComponents.isEmpty()) {
            return versionString;
        }
        String headerVersionString = buildVersionString(registry.getComponents());
        // For example, injected entries a/1 and b/2 plus a registry entry c/3 give "a/1 b/2 c/3";
        // token order follows each set's iteration order.
        return versionString + ' ' + headerVersionString;
    }

    private static String buildVersionString(Set<Dependency> dependencies) {
        StringBuilder versionString = new StringBuilder();
        Iterator<Dependency> iter = dependencies.iterator();
        while (iter.hasNext()) {
            Dependency dependency = iter.next();
            versionString.append(dependency.getName());
            versionString.append('/');
            versionString.append(dependency.getVersion());
            // A space goes only between tokens, never after the last one; an empty set gives an
            // empty string.
            if (iter.hasNext()) {
                versionString.append(' ');
            }
        }
        return versionString.toString();
    }

    static NamedItem create(ComponentContainer container) {
        // Pulls the Dependency set from the container and pairs it with the process-wide registry.
        return new VersionInfoComponent(container.setOf(Dependency.class), ComponentRegistry.getInstance());
    }
}
