package app.comments3

/**
 * What the server last said about a landscape's thread.
 */
class CommentStats {
    var total: Int = 0
    var isModerator: Boolean = false
}
