/*
 * Non-instantiable holder that returns VersionInfoComponent::create as a ComponentFactory for
 * NamedItem.
 */
package app.messenger;

import com.google.firebase.components.ComponentFactory;

/**
 * The factory that builds VersionInfoComponent from the container's set of Dependency values.
 */
final class VersionProvider {
    private VersionProvider() {
    }

    static ComponentFactory<NamedItem> defaultProvider() {
        return VersionInfoComponent::create;
    }
}
