package dialog

/**
 * An icon of a window dialog's button; [Kind] is the kind of source a media pick starts from.
 */
interface DialogIcon {
    interface Kind
}
