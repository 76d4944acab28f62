package yo.lib.mp.model.database;

import kotlin.Lazy;
import kotlin.LazyKt;

import t1.d_2;

import app.storage.OptionsDatabase;

public final class MpOptionsDatabaseAccess {
    public static final MpOptionsDatabaseAccess INSTANCE = new MpOptionsDatabaseAccess();
    /**
     * The database opens on first access to getDb and is then shared by all callers.
     */
    private static final Lazy dbDelegate = LazyKt.lazy(() -> {
        d_2 driver = new SqlDelightDriverFactory().createDriver("options.db");
        OptionsDatabase db = OptionsDatabase.Companion.create(driver);
        return db;
    });

    public final OptionsDatabase getDb() {
        return (OptionsDatabase) dbDelegate.getValue();
    }

    private MpOptionsDatabaseAccess() {
    }
}
