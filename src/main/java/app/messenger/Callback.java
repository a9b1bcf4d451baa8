/*
 * A two-outcome result callback: onSuccess gets the value and onError gets the failure. NO_OP is a
 * shared raw instance that ignores both.
 */
package app.messenger;

public interface Callback<T> {
    void onSuccess(T result);

    void onError(Exception e);

    static Callback NO_OP = new NoOpCallback();

    class NoOpCallback implements Callback<Object> {

        private NoOpCallback() {
        }

        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onError(Exception e) {
        }
    }
}
