/*
 * Creates a RosterUser provider for a given label.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.RosterUser;

public interface ProviderFactory {
   RosterUser createProvider(String label);
}
