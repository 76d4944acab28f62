/*
 * Keeps one Firebase App Indexing entry and one "view" user action matching the currently selected
 * location. onStart subscribes to location changes and to cache additions, then indexes once.
 * onStop unsubscribes, ends any open action and forgets the indexed id, so the next onStart
 * indexes again. selectedLocationId stops repeated work for the same place, and appAction holds
 * the action that must be ended before another starts.
 */
package app.main;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import app.host3.Host;

import build.BuildFlags;

import app.log.Logger;

import i18n.Localizer;

import rs.lib.mp.event.ObjectEventListener;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCache;
import yo.lib.mp.model.location.LocationManager;

/**
 * Indexes the weather page of the selected location.
 */
class AppIndexer {
  private final MainFragment host;
  /**
   * Resolved id of the last place indexed. It is compared with the freshly resolved id, so
   * repeated change events for the same place do nothing.
   */
  private String selectedLocationId;
  /**
   * The user action started for the indexed page; non-null only between a successful update and
   * the next update or stop.
   */
  private Action appAction;
  private ObjectEventListener onChangeListener = event -> onLocationChanged((rs.lib.mp.event.Event) event);
  /**
   * A selected place whose info was not cached yet is indexed when its info arrives.
   */
  private ObjectEventListener<LocationInfo> onInfoAddedListener = info -> updateIndex();

  public AppIndexer(MainFragment fragment) {
    host = fragment;
  }

  /**
   * After ending the action it clears the field; with no open action it only logs a warning.
   */
  private void endAction() {
    if (appAction == null) {
      Logger.warn("myAppIndexAction is null");
      return;
    }
    FirebaseUserActions.getInstance(host.getContext()).end(appAction);
    appAction = null;
  }

  private void onLocationChanged(rs.lib.mp.event.Event event) {
    updateIndex();
  }

  private static void onIndexSuccess(Void aVoid) {
  }

  private static void onIndexFailure(Exception e) {
    if (!BuildFlags.isQuiet()) {
      Logger.error("App Indexing API: Failed to add note to index. " + e.getMessage());
    }
  }

  private void updateIndex() {
    core.AppContext.getInstance().getMainThread().checkCurrent();

    LocationManager locationManager = Host.shared.getModel().getLocationManager();
    String selectedId = locationManager.getSelectedId();
    String locationId = locationManager.resolveId(selectedId);
    // The same resolved place returns early, and the already started action stays open.
    if (Intrinsics.areEqual(selectedLocationId, locationId)) return;
    if (appAction != null) {
      // finish the previous action before a new one is started
      FirebaseUserActions.getInstance(host.getContext()).end(appAction);
      appAction = null;
    }
    selectedLocationId = locationId;
    String title = Localizer.translate("Weather");
    String url = "http://" + YoModel.getRootDomain() + "/weather.php";
    // A null id or the "#home" selection uses the plain "Weather" title and the weather.php URL.
    // Any other place needs cached info, giving "Weather " plus the formatted title and
    // "?location_id=" plus the id.
    if (locationId != null && !"#home".equals(selectedId)) {
      LocationInfo info = LocationInfoCache.getOrNull(locationId);
      if (info == null) {
        // When the location info is not cached, the method returns with no id recorded and no
        // action started, so the info's arrival (onInfoAddedListener) runs it again.
        selectedLocationId = null;
        return;
      }
      title += " " + info.formatTitle();
      url += "?location_id=" + locationId;
    }
    host.getActivity().getPackageName();
    // Build the <code>Digital Document</code> object.
    Indexable weatherToIndex = Indexables.digitalDocumentBuilder().setName(title).setUrl(url).build();
    // Use Firebase App Indexing to index the <code>Digital Document</code>
    Task<Void> updateTask = FirebaseAppIndex.getInstance(host.getContext()).update(weatherToIndex);
    // A successful update does nothing more; a failure is logged unless the build is quiet.
    updateTask.addOnSuccessListener(aVoid -> onIndexSuccess(aVoid));
    updateTask.addOnFailureListener(e -> onIndexFailure(e));
    // The action reuses the title and URL of the indexed document so the two describe the same
    // page.
    appAction = Actions.newView(title, url);
    FirebaseUserActions.getInstance(host.getContext()).start(appAction);
  }

  public void onDestroy() {

  }

  public void onStart() {
    Host.shared.getModel().getLocationManager().onChange.add(onChangeListener);
    LocationInfoCache.onInfoAdded.add(onInfoAddedListener);
    updateIndex();
  }

  /**
   * Clearing the id matters because the action was just ended; otherwise an unchanged location
   * would return early on the next onStart and no action would run.
   */
  public void onStop() {
    Host.shared.getModel().getLocationManager().onChange.remove(onChangeListener);
    LocationInfoCache.onInfoAdded.remove(onInfoAddedListener);
    if (appAction != null) endAction();
    selectedLocationId = null;
  }
}
