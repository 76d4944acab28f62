/*
 * Draws a rectangle centred on a point and sized from a source's bounds. With fillWidth set, the
 * width is unlimited. Bounds are kept as a rect centred on the origin, shifted by x and y at draw
 * time, and grown on every side by the padding. updateFromSource recomputes them while autoSize is
 * set, which it always is here.
 */
package shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import source.ShapeSource;

public class RectShape implements Shape {
   private Rect bounds;
   private int width = 0;
   private int height = 0;
   private boolean autoSize = true;
   private int strokeWidth;
   private boolean fillWidth;

   public RectShape(Rect rect, boolean fillWidth) {
      this.fillWidth = fillWidth;
      this.height = rect.height();
      if (fillWidth) {
         // Integer.MAX_VALUE halves to 1073741823, so the bounds reach far past any screen on both
         // sides.
         this.width = Integer.MAX_VALUE;
      } else {
         this.width = rect.width();
      }

      this.computeBounds();
   }

   /**
    * Integer division truncates: a width of 5 gives -2 to 2, only 4 wide, and a height of 1 gives
    * 0 to 0, which is empty and draws nothing.
    */
   private void computeBounds() {
      int w = this.width;
      int h = this.height;
      this.bounds = new Rect(-w / 2, -h / 2, w / 2, h / 2);
   }

   @Override
   public void draw(Canvas canvas, Paint paint, int x, int y) {
      // An empty rect, such as a zero height, skips drawing.
      if (!this.bounds.isEmpty()) {
         Rect bounds = this.bounds;
         int left = bounds.left + x;
         int width = this.strokeWidth;
         // With bounds (-50,-20,50,20), a point at (200,100) and padding 2, the rect drawn is left
         // 148, top 78, right 252, bottom 122.
         canvas.drawRect((float) (left - width), (float) (bounds.top + y - width), (float) (bounds.right + x + width), (float) (bounds.bottom + y + width), paint);
      }
   }

   @Override
   public void updateFromSource(ShapeSource source) {
      if (this.autoSize) {
         Rect bounds = source.getBounds();
         this.height = bounds.height();
         if (this.fillWidth) {
            this.width = Integer.MAX_VALUE;
         } else {
            this.width = bounds.width();
         }

         this.computeBounds();
      }
   }

   @Override
   public void setPadding(int padding) {
      this.strokeWidth = padding;
   }

   @Override
   public int getHeight() {
      return this.height;
   }
}
