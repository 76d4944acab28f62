/*
 * Holds one accessor, getSource, which returns null rather than a DataSource object.
 */
package app.host3;

import app.billing.DataSource;

public final class DataProvider {
    public final DataSource getSource() {
        return null;
    }
}
