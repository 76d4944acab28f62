package app.base;

/**
 * The look a controller is drawn with; none is set while it is null.
 */
public class Style {
}
