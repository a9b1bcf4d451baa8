/*
 * Task that, when run, ends exposure tracking for one ad unit through the owning Activities'
 * reporter, passing along the inherited exposure source.
 */
package app.messenger;

final class AdExposureTask extends Activities.ActivityCallback
{
	private final String     adUnitId;
	private final Activities owner;
	
	AdExposureTask(Activities reporter, String adUnitId)
	{
		reporter.super();
		
		this.owner    = reporter;
		this.adUnitId = adUnitId;
	}
	
	@Override
	final void execute()
	{
		owner.reporter.endAdUnitExposure(adUnitId, exposureSource);
	}
}
