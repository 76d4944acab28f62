package uievent

/**
 * A request from a view model to its view, named by [id].
 */
class UiEvent(val id: Int)
