/*
 * Draws an oval centred on the given point, twice as wide as it is tall. Its size is half the
 * larger side of a rectangle, plus the stroke width. updateFromSource re-reads that size from the
 * source's bounds while autoSize is set, which it always is here.
 */
package shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import source.ShapeSource;

public class OvalShape implements Shape {
   private int strokeWidth;
   private boolean autoSize = true;
   private int diameter;

   /**
    * For a 100 by 60 rect this gives 50, which is stored as diameter.
    */
   public static int sizeFromRect(Rect rect) {
      return Math.max(rect.width(), rect.height()) / 2;
   }

   public OvalShape(int size) {
      this.diameter = size;
   }

   public OvalShape(Rect rect) {
      this(sizeFromRect(rect));
   }

   public OvalShape(ShapeSource view) {
      this(view.getBounds());
   }

   @Override
   public void draw(Canvas canvas, Paint paint, int x, int y) {
      if (this.diameter > 0) {
         // With diameter 50 and stroke 0, the oval spans x ± 50 and y ± 25, so it is 100 wide and
         // 50 tall; getHeight returns 50.
         int size = this.diameter + this.strokeWidth;
         float w = (float) size;
         float h = w / (float) 2;
         canvas.drawOval(new RectF((float) x - w, (float) y - h, (float) x + w, (float) y + h), paint);
      }
   }

   @Override
   public void updateFromSource(ShapeSource shapeSource) {
      if (this.autoSize) {
         this.diameter = sizeFromRect(shapeSource.getBounds());
      }

   }

   @Override
   public void setPadding(int padding) {
      this.strokeWidth = padding;
   }

   @Override
   public int getHeight() {
      return this.diameter;
   }
}
