/*
 * Routes a notification's launch intent to app UI. handleIntent logs the id extra to analytics,
 * then takes one of three paths. It shows an update dialog when the intent's versionCode is above
 * the installed build. Otherwise it shows a link dialog when a landscape extra is present, or
 * picks a promo dialog or an external URL view by the id extra. It reads the MainFragment given to
 * the constructor, which detach clears, so it must not run after detach.
 */
package app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.services.AnalyticsFacade;

import app.guide.MainPromoController;

import app.guide2.EggHuntTutorial;
import app.guide2.PhotoLandscapeDialog;
import app.guide2.SaleDialog;

import app.log.Logger;

import java.util.HashMap;
import java.util.Map;

import build.BuildFlags;

import app.image.Check;

import i18n.Localizer;

import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;

public class NotificationHandler {
	private MainFragment host;
	private static String photoLandscapeKey = "photoLandscape";
	private static String easterEggKey = "easterEggHunt";
	private static String saleKey = "sale";
	private static String urlKey = "url";

	public NotificationHandler(MainFragment activity) {
		this.host = activity;
	}

	public void detach() {
		this.host = null;
	}

	/**
	 * Switch to activity main controller and show app section depending on given intent
	 */
	public void handleIntent(Intent intent) {
		String title = intent.getStringExtra(NotificationExtras.TITLE_KEY);
		String message = intent.getStringExtra(NotificationExtras.MESSAGE_KEY);
		String id = intent.getStringExtra(NotificationExtras.ID_KEY);

		Map<String, Object> eventBundle = new HashMap<String, Object>();
		eventBundle.put("id", id);
		AnalyticsFacade.logEvent("notifications", eventBundle);

		// -1 means no version requirement. Integer.parseInt throws NumberFormatException for a
		// missing or non-numeric extra, which is only logged and leaves -1. Example: versionCode
		// "120" on build 118 shows the update dialog.
		int requiredVersionCode = -1;
		try {
			requiredVersionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
		} catch (NumberFormatException e) {
			Logger.e(e);
		}

		boolean needUpdate = requiredVersionCode != -1 && BuildFlags.getVersionCode(this.host.getActivity()) < requiredVersionCode;

		// The guide host is cast to MainPromoController, so every dialog path below needs that
		// type.
		MainPromoController c = (MainPromoController) this.host.getHostController().getGuideHost();
		if (needUpdate) {
			c.showUpdateDialog(title);
		} else {
			String landscape = intent.getStringExtra("landscape");
			String url = null;
			// A landscape extra takes precedence, so id-based promos run only when no landscape is
			// given.
			if (landscape != null) {
				c.showLinkDialog(title, message, landscape);
				return;
			}
			
			// A missing id, or one matching none of the keys below, ends handling with nothing
			// shown.
			if (id == null) {
				return;
			}
			if (Check.isEqual(id, photoLandscapeKey)) {
				PhotoLandscapeDialog promo = new PhotoLandscapeDialog(c);
				promo.launchRequested = true;
				promo.start();
			} else if (Check.isEqual(id, saleKey)) {
				LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
				if (licenseManager.isFree() && !YoModel.billingModel.getHasUserTriedIntroductorySubscription() && !licenseManager.getCanUnlockForPeople()) {
					// show sale dialog if it is free and introductory offer was not shown yet
					SaleDialog promo = new SaleDialog(c);
					promo.launchRequested = true;
					promo.start();
				}
			} else if (Check.isEqual(id, easterEggKey)){
				EggHuntTutorial promo = new EggHuntTutorial(c);
				promo.launchRequested = true;
				promo.start();
			} else if (Check.isEqual(id, urlKey)) {
				url = intent.getStringExtra("url");
				// The url extra is opened with ACTION_VIEW. If no app can handle it, a localized
				// "Error" toast is shown; any other failure is only logged.
				if (url == null) return;
				Activity androidContext = this.host.getActivity();
				Intent intentView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					androidContext.startActivity(intentView);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(androidContext, Localizer.localize("Error"), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		}
	}

}
