/*
 * Binder interface whose wrap helper packs a local object into a holder stub so it can travel as
 * an IBinder. asInterface turns a received binder back into an ObjectWrapper, preferring a local
 * interface over a proxy.
 */
package app.messenger;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {

    /** Wraps a local object so it can be handed over as an IObjectWrapper binder. */
    static ObjectWrapper wrap(Object value) {
        return new ObjectHolder(value);
    }

    /** An IObjectWrapper stub that holds a local object. */
    final class ObjectHolder extends ObjectWrapperStub {
        private final Object value;

        ObjectHolder(Object value) {
            this.value = value;
        }

        /**
         * Gives the wrapped object back, as given to wrap, to code that holds this holder.
         */
        public Object getValue() {
            return value;
        }
    }

    public static class ObjectWrapperStub extends InterfaceBinder implements ObjectWrapper {
        public static ObjectWrapper asInterface(IBinder iBinder) {
            // A null binder yields null rather than a proxy.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            // A local interface registered for the descriptor is returned as is; otherwise calls
            // go through a proxy on the binder.
            if (queryLocalInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) queryLocalInterface;
            }
            return new ObjectWrapperProxy(iBinder);
        }

        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static final class ObjectWrapperProxy extends BaseProxy implements ObjectWrapper {
            ObjectWrapperProxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
        }
    }
}
