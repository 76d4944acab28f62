/*
 * Copies every field of a landscape organizer result into an Intent as extras, so the receiving
 * screen can read each one back by the same string key.
 */
package app.jalvetix

import android.content.Intent

import yo.lib.mp.model.ui.LandscapeOrganizerResult

fun LandscapeOrganizerResult.putLandscapeResultExtras(intent: Intent) {
    // Only this first key lacks the extra_ prefix.
    intent.putExtra("selectedLandscapeId", this.selectedLandscapeId)
    intent.putExtra("extra_landscape_modified", this.isLandscapeModified)
    intent.putExtra("extra_landscape_name", this.landscapeName)
    intent.putExtra("extra_landscape_unlocked", this.isLandscapeUnlocked)
    intent.putExtra("extra_gallery_and_camera_buttons_discovery", this.isGalleryAndCameraButtonsDiscovery)
    intent.putExtra("extra_geo_landscape_binding", this.geoLandscapeBinding)
    intent.putExtra("extra_surprise_id", this.surpriseId)
}
