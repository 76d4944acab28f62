/*
 * Abstract controller that keeps enabled, ready, active and dirty flags, a current Container, a
 * title and three Size values. Subclasses react to enable and style changes through the two
 * abstract hooks, which the constructor calls first. After that, reset clears the context and
 * primary size, sends a null style again and drops the current container.
 */
package app.base;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.Size;

public abstract class BaseController {
  private boolean enabled = true;
  private Container current;
  private boolean ready;
  private Object context;
  private boolean active;
  private boolean dirty;
  private String title;
  private Size primary = new Size();
  private Size secondary = new Size();
  private Size scaleSettings = new Size();

  public BaseController() {
    scaleSettings.height = 1;
    scaleSettings.width = 1;
    // These hooks run before any subclass constructor body, so an override must not rely on
    // subclass fields being set yet.
    onEnabledChanged(true);
    onStyleChanged(null);
    this.current = null;
    this.context = null;
    setReady(true);
    setActive(true);
    this.dirty = true;
  }

  public void reset() {
    this.context = null;
    this.primary = null;
    onStyleChanged(null);
    this.current = null;
  }

  public abstract void onEnabledChanged(boolean isEnable);

  public abstract void onStyleChanged(Style stl);

  public boolean isEnabled() {
    return this.enabled;
  }

  public final void setReady(boolean value) {
    this.ready = value;
  }

  public final void setActive(boolean value) {
    this.active = value;
  }

  public final String getTitle() {
    return this.title;
  }

  public final void setTitle(String value) {
    this.title = value;
  }

  public final Size getSecondary() {
    return this.secondary;
  }

  public final Container getCurrent() {
    return this.current;
  }

  public final void setCurrent(Container value) {
    this.current = value;
  }
}
