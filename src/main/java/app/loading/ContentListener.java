/*
 * Callback told when content for tile params is requested and when a ContentItem arrives.
 */
package app.loading;

import tiles.TileParams;

public interface ContentListener {
    void onRequest(TileParams params);

    void onResult(ContentItem item);
}
