/*
 * Gives shared access to the options database, which is opened through a SqlDelight driver on the
 * options.db file the first time getDb is called.
 */
package yo.lib.mp.model.database;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.cash.sqldelight.db.SqlDriver;

import app.storage.OptionsDatabase;

public final class MpOptionsDatabaseAccess {
    public static final MpOptionsDatabaseAccess INSTANCE = new MpOptionsDatabaseAccess();
    /**
     * Kotlin lazy in its default synchronized mode creates the driver and database only once, even
     * when the first calls are concurrent.
     */
    private static final Lazy dbDelegate = LazyKt.lazy(() -> {
        SqlDriver driver = new SqlDelightDriverFactory().createDriver("options.db");
        OptionsDatabase db = OptionsDatabase.Companion.create(driver);
        return db;
    });

    public final OptionsDatabase getDb() {
        return (OptionsDatabase) dbDelegate.getValue();
    }

    private MpOptionsDatabaseAccess() {
    }
}
