/*
 * Interface for a source that hands out its items as an untyped List through getItems.
 */
package app.search;

import java.util.List;

public interface ItemSource {
    List getItems();
}
