/*
 * Ties a BackStack to location switching. onLocationSelect pushes location entries and
 * hasBackStack pops one. The listener on the stack's change event then selects and applies the
 * popped location, or the root location, and reloads the landscape. A home reset on the host
 * clears the stack. dispose detaches both listeners and nulls host and stack, so the controller
 * can't be used afterwards.
 */
package app.main;

import app.host2.AndroidHostController;
import app.host3.Host;

import app.log.Logger;

import startup.AppInit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;
import rs.lib.mp.event.VoidEventListener;

import app.image.Check;

import yo.lib.mp.model.location.LocationManager;

/**
 * Controls back key behaviour.
 * On BackStack pop rolls back to the location where it was initiated.
 */
public class BackStackController {
    private BackStack stack = new BackStack();
    private AndroidHostController host;
    /**
     * Location to switch to when the popped item carries no location id.
     */
    private String rootLocation = "#home";
    /**
     * Treats every change event of the stack as a PopEvent.
     */
    private ObjectEventListener popListener = new ObjectEventListener() {
        @Override
        public void onEvent(Object eventObject) {
            onBackStackPop((Event) eventObject);
        }

        public void onBackStackPop(Event event) {
            BackStack.PopEvent e = (BackStack.PopEvent) event;
            BackStack.Item item = e.item;
            if (!(item instanceof BackStack.LocationItem) && item != null) {
                return;
            }
            // Example: popping LocationItem("123") selects "123". A null item, or a LocationItem
            // with a null id, selects rootLocation, which is "#home" until changeRootLocation
            // replaces it.
            String locationId = rootLocation;
            if (e.item != null) {
                String id = ((BackStack.LocationItem) e.item).locationId;
                if (id != null) {
                    locationId = id;
                }
            }
            Logger.d("YoBackStackController", "onBackStackPop: switching location to " + locationId);
            LocationManager locationManager = Host.shared.getModel().getLocationManager();
            locationManager.selectLocation(locationId, true);
            locationManager.apply();
            host.reloadLandscape(true);
        }

    };
    /**
     * Runs on the host's homeResetEvent and drops every entry, so no earlier location remains to
     * roll back to.
     */
    private final VoidEventListener hostListener = new VoidEventListener() {
        @Override
        public void onEvent() {
            stack.clear();
        }
    };

    public BackStackController(AndroidHostController host) {
        this.host = host;
        stack.changeEvent.add(popListener);
        this.host.homeResetEvent.add(hostListener);
    }

    /**
     * New priot navigated location. So now we know where to roll back to on back stack pop.
     */
    public void changeRootLocation(String locationId) {
        Logger.d("YoBackStackController", "changeRootLocation: " + locationId);
        AppInit.assertMainThread();
        Check.notNull(locationId, "location id can not be null");
        this.rootLocation = locationId;
        if (stack.isEmpty()) {
            return;
        }
        // If the top item is a LocationItem naming the new root, removeBottom is called; other
        // items or ids leave the stack unchanged.
        BackStack.Item topItem = stack.peek();
        if(topItem instanceof BackStack.LocationItem) {
            BackStack.LocationItem locationItem = (BackStack.LocationItem) topItem;
            if (locationId.equals(locationItem.locationId)) {
                stack.removeBottom();
            }
        }
    }

    public void dispose() {
        stack.changeEvent.remove(popListener);
        if (host != null) {
            host.homeResetEvent.remove(hostListener);
        }
        host = null;
        stack = null;
    }

    public void onLocationSelect(String locationId, boolean requireBackstack) {
        Logger.d("YoBackStackController", "onLocationSelect: " + locationId);
        AppInit.assertMainThread();
        Check.notNull(locationId, "locationId can't be null");
        // The reserved "#home" id, which is the initial rootLocation, is refused as a stack entry.
        Check.isTrue(!"#home".equals(locationId), "Home not allowed here");
        BackStack.Item lastItem = stack.peek();
        // With requireBackstack set, a location is recorded only when the stack already has a top
        // item.
        if(requireBackstack && lastItem == null) {
            Logger.d("YoBackStackController", "onLocationSelect: skipping");

            return;
        }
        BackStack.Item item = new BackStack.LocationItem(locationId);
        // An item equal to the current top is not pushed again, so reselecting the same location
        // adds no entry.
        if (item.equals(lastItem)) {
             Logger.d("YoBackStackController", "onLocationSelect: skipping");

            return;
        }
        stack.push(item);
    }

    /**
     * Despite its name, this pops the stack and returns pop's result; any change event it raises
     * is handled by popListener.
     */
    public boolean hasBackStack() {
        AppInit.assertMainThread();
        return stack.pop();
    }
}
