/*
 * Fragment base holding a created flag and a visible flag, which starts true; only subclasses can
 * set them. Callers such as the alarm controller check isCreated before touching the UI, and
 * subclasses supply visibility, back, alarm-start and new-intent handling.
 */
package app.main;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
  private boolean created;
  private boolean visible = true;

  protected final void setCreated(boolean created) {
    this.created = created;
  }

  protected final void setVisible(boolean value) {
    this.visible = value;
  }

  public final boolean isCreated() {
    return this.created;
  }

  public final boolean isVisibleFlag() {
    return this.visible;
  }

  public abstract void onVisibilityChanged(boolean value);
  public abstract boolean canHandleBack();
  public abstract void onAlarmStart();
  public abstract void onNewIntent(Intent intent);
}
