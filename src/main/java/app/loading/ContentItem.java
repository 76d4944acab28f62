package app.loading;

/**
 * An item a ContentLoader delivers for a tile.
 */
public interface ContentItem {
}
