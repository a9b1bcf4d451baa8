/*
 * Callback tied to an enclosing Activities instance that fetches the cached app instance id
 * through the owner's provider and reports null on failure.
 */
package app.messenger;

final class AppInstanceIdTask extends Activities.ActivityCallback
{
   private final AppInstanceIdCallback callback;
   private final Activities owner;

   AppInstanceIdTask(Activities owner, AppInstanceIdCallback callback)
   {
      // ActivityCallback is an inner class of Activities, so its constructor needs the enclosing
      // instance given explicitly.
      owner.super();
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   void fetchInstanceId()
   {
      this.owner.provider.getCachedAppInstanceId(this.callback);
   }

   @Override
   protected final void onFailed()
   {
      // The same callback receives null here instead of an id, so callers must treat null as "no
      // id available".
      this.callback.onResult(null);
   }
}
