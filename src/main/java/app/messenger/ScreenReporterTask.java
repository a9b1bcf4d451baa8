/*
 * Task that asks the owning Activities' reporter for the current screen name, which goes to the
 * callback; onFinish instead hands the same callback a null result.
 */
package app.messenger;

final class ScreenReporterTask extends Activities.ActivityCallback
{
	private final ResultCallback callback;
	private final Activities owner;
	
	ScreenReporterTask(Activities reporter, ResultCallback callback)
	{
		reporter.super();
		
		this.owner    = reporter;
		this.callback = callback;
	}
	
	@Override
	protected final void onFinish()
	{
		callback.onResult(null);
	}
	
	@Override
	final void execute()
	{
		owner.reporter.getCurrentScreenName(callback);
	}
}
