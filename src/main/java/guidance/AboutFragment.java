/*
 * A TV settings step that shows an About heading with a localized title, a description made of
 * "Version: " and the build's version name, and an icon. It offers no actions. Because
 * shouldDismiss returns false, GuidanceBase would finish the step on any click.
 */
package guidance;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;

import java.util.List;

import build.BuildFlags;
import i18n.Localizer;
import res.Drawables;

@SuppressLint("NewApi")
public class AboutFragment extends GuidanceBase {
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localizer.get("About");
		return new GuidanceStylist.Guidance(title, "Version: " + BuildFlags.getVersionName(), null, ContextCompat.getDrawable(getActivity(), Drawables.aboutIcon));
	}

	@Override
	public void onCreateActions(List actions, Bundle savedInstanceState) {
	}

	@Override
	public boolean shouldDismiss() {
		return false;
	}
}
