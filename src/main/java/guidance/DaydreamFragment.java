/*
 * A TV settings step about daydream. A custom stylist inflates its own layout and fills a help
 * TextView with HTML from a string resource. Inline images in that HTML are resolved to a settings
 * icon or a daydream icon by an inner ImageGetter. The guidance shows a localized title, a fixed
 * breadcrumb and a large daydream icon, and the step has no actions.
 */
package guidance;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;

import java.util.List;

import i18n.Localizer;
import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamFragment extends GuidanceBase {
	@Override
	public GuidanceStylist onCreateGuidanceStylist() {
		// onProvideLayoutId supplies the layout that super.onCreateView inflates, so that layout
		// must contain R.id.help.
		return new GuidanceStylist() {
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
				View v = super.onCreateView(inflater, container, guidance);
				TextView help = v.findViewById(R.id.help);
				// Inline images go through SettingsImageGetter.
				help.setText(Html.fromHtml(DaydreamFragment.this.getString(R.string.daydream_help), Html.FROM_HTML_MODE_COMPACT, new SettingsImageGetter(), null));
				return v;
			}

			@Override
			public int onProvideLayoutId() {
				return R.layout.tv_daydream_guidance;
			}
		};
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localizer.get("Daydream");
		return new GuidanceStylist.Guidance(title, null, "YoWindow", ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp));
	}

	@Override
	public void onCreateActions(List actions, Bundle savedInstanceState) {
	}

	@Override
	public boolean shouldDismiss() {
		return false;
	}

	/**
	 * Maps an img source of "settings" or "daydream" to a white icon; any other source gets null.
	 */
	private class SettingsImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			int iconId;

			if (source.equals("settings")) {
				iconId = R.drawable.ic_settings_white_24px;
			} else if (source.equals("daydream")) {
				iconId = R.drawable.ic_settings_system_daydream_white_24px;
			} else {
				return null;
			}

			Drawable icon = DaydreamFragment.this.getResources().getDrawable(iconId);
			// Html needs bounds on the drawable; using the intrinsic size draws the icon at its
			// natural size.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			return icon;
		}
	}
}
