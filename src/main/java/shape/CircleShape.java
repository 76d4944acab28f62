/*
 * Draws a circle centred on the given point, with its radius taken as half the larger side of a
 * rectangle. autoSize starts true and nothing here clears it, so updateFromSource re-reads the
 * radius from the source's bounds.
 */
package shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import source.ShapeSource;

public class CircleShape implements Shape {
   private int padding;
   private boolean autoSize = true;
   private int radius;

   /**
    * For a 100 by 60 rect this gives 100 / 2 = 50, and getHeight then reports 100.
    */
   public static int sizeFromRect(Rect rect) {
      return Math.max(rect.width(), rect.height()) / 2;
   }

   public CircleShape(int size) {
      this.radius = size;
   }

   public CircleShape(Rect rect) {
      this(sizeFromRect(rect));
   }

   public CircleShape(ShapeSource view) {
      this(view.getBounds());
   }

   @Override
   public void draw(Canvas canvas, Paint paint, int x, int y) {
      int radius = this.radius;
      if (radius > 0) {
         // Padding widens only the drawn radius, so a radius of 50 with padding 4 draws at 54;
         // getHeight ignores padding.
         float r = (float) (radius + this.padding);
         canvas.drawCircle((float) x, (float) y, r, paint);
      }
   }

   @Override
   public void updateFromSource(ShapeSource shapeSource) {
      if (this.autoSize) {
         this.radius = sizeFromRect(shapeSource.getBounds());
      }

   }

   @Override
   public void setPadding(int padding) {
      this.padding = padding;
   }

   @Override
   public int getHeight() {
      return this.radius * 2;
   }
}
