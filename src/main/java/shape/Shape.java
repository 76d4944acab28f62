package shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import source.ShapeSource;

/**
 * An outline drawn on a canvas around a point, sized from its source's bounds.
 */
public interface Shape {
   void draw(Canvas canvas, Paint paint, int x, int y);

   void updateFromSource(ShapeSource source);

   void setPadding(int padding);

   int getHeight();
}
