/*
 * Maps a ContentItem for given tile params, and derives tile params from an index.
 */
package app.loading;

import tiles.TileParams;

public interface ItemTransformer {
    ContentItem transform(TileParams params, ContentItem item);

    TileParams pick(TileParams params, int index);
}
