/*
 * Abstract base with public flags for visibility, focus, selection, activation and press, plus a
 * title that subclasses supply.
 */
package app.ui;

public abstract class CharacterBase {
   public boolean visible;
   public boolean focusable = false;
   public boolean selected = false;
   public boolean activated;
   public boolean pressed;

   public abstract String getTitle();
}
