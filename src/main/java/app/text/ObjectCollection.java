/*
 * Raw Collection that also carries Kotlin's KMappedMarker interface and adds no methods.
 */
package app.text;

import java.util.Collection;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface ObjectCollection extends Collection, KMappedMarker {
}
