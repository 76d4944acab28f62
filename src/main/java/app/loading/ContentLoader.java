/*
 * Loading contract: start a load for tile params, deliver a result, or fetch an item directly.
 */
package app.loading;

import tiles.TileParams;

public interface ContentLoader {
    void start(TileParams params);

    void setResult(ContentItem result);

    ContentItem fetch(TileParams params);
}
