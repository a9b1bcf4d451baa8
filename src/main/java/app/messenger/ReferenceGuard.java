/*
 * Guards against use after release. create returns a volatile-flag implementation whose
 * ensureNotReleased throws IllegalStateException while setReleased(true) is in effect. Calling
 * setReleased(false) clears the flag.
 */
package app.messenger;

import androidx.annotation.NonNull;

public abstract class ReferenceGuard {

    @NonNull
    public static ReferenceGuard create() {
        return new ReleasedFlagGuard();
    }
    abstract void setReleased(boolean released);
    public abstract void ensureNotReleased();

    private static class ReleasedFlagGuard extends ReferenceGuard {
        private volatile boolean released;

        @Override
        public void ensureNotReleased() {
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }

        @Override
        public void setReleased(boolean released) {
            this.released = released;
        }
    }

    /**
     * The private constructor limits subclasses to the nested ones.
     */
    private ReferenceGuard() {
    }


}
