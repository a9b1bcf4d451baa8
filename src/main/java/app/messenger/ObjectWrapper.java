package app.messenger;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {

    public static class ObjectWrapperStub extends BaseBinderStub implements ObjectWrapper {
        /**
         * Returns the local implementation when it is in the same process. Otherwise it returns a
         * proxy, or null for a null binder.
         */
        public static ObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) queryLocalInterface;
            }
            return new ObjectWrapperProxy(iBinder);
        }

        /**
         * The descriptor must be the same string that asInterface queries, or the local lookup
         * fails.
         */
        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Client-side proxy that is bound to the same descriptor.
         */
        public static final class ObjectWrapperProxy extends BaseBinderProxy implements ObjectWrapper {
            ObjectWrapperProxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
        }
    }
}
