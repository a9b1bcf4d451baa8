package com.crashlytics.android;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import app.messenger.BetaKit;
import app.messenger.Kit;
import app.messenger.KitGroup;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Kit that groups the three child kits passed to its constructor.
 */
public class NUL extends Kit<Void> implements KitGroup {

    public final Collection<? extends Kit> UIfT;

    /**
     * The default public constructor for NUL.
     */
    public NUL() {
        // Each instance built this way creates its own three children instead of sharing them.
        this(new Answers(), new BetaKit(), new CrashlyticsCore());
    }

    NUL(Answers answers, BetaKit betaKit, CrashlyticsCore crashDependency) {
        // The children are wrapped read-only in a fixed order, so callers of the accessor cannot
        // add, remove or reorder them.
        this.UIfT = Collections.unmodifiableCollection(
                Arrays.asList(answers, betaKit, crashDependency));
    }

    /**
     * Return the current version of the Crashlytics kit.
     *
     * @return The version string for the current Crashlytics build.
     */
    @Override
    public String getVersion() {
        // This version is a constant; change it alongside each release of this kit.
        return "2.10.1.34";
    }

    /**
     * Return the child kits of this kit.
     */
    @Override
    public Collection<? extends Kit> getKits() {
        // The same read-only view is returned on every call.
        return UIfT;
    }

    // No background work of its own.
    @Override
    protected Void initialize() {
        return null;
    }

    /**
     * Return the package identifier for the Crashlytics kit.
     *
     * @return The package string identifier associated with this
     * kit.
     */
    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }
}
