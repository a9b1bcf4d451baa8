/*
 * Supplies a Site built once by SiteFactory and then cached; the static instance is created when
 * the class loads, and isAvailable asks its Site whether it is enabled.
 */
package app.messenger;

public final class SiteProvider implements Supplier<Site>
{
	private static SiteProvider instance = new SiteProvider();
	public  static boolean     isAvailable()
	{
		return instance.get().isEnabled();
	}
	
	private final Supplier<Site> provider;
	
	private SiteProvider(Supplier<Site> provider)
	{
		this.provider = Providers.singleton(provider);
	}
	
	public SiteProvider()
	{
		this(Providers.singleton(new SiteFactory()));
	}
	
	@Override
	public final Site       get()
	{
		return provider.get();
	}
}
