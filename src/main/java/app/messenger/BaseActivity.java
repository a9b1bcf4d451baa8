/*
 * Gives subclasses an empty onConnected to override and a check of whether getService() currently
 * returns a service.
 */
package app.messenger;

/**
 * Base of the chat's list and preview screens: binds MessengerCenterService while the screen is
 * started (see ServiceBoundActivity). Screens that react to the connection coming up override
 * onConnected.
 */
public abstract class BaseActivity extends ServiceBoundActivity {

    @Override
    protected void onConnected() {
        // most of these screens only read the service when the user acts
    }

    /** True while the service is bound. */
    protected boolean isServiceAvailable() {
        return getService() != null;
    }
}
