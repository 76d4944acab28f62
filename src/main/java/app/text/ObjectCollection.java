package app.text;

import java.util.Collection;

import markers.MappedMarker;

/**
 * Adds no members; it only joins the raw Collection type with MappedMarker.
 */
public interface ObjectCollection extends Collection, MappedMarker {
}
