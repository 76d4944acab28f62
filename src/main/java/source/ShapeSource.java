package source;

import android.graphics.Rect;

/**
 * Something a shape takes its size from.
 */
public interface ShapeSource {
   Rect getBounds();
}
