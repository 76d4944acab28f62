package app

/**
 * Where the landscape wizard takes its photo from.
 */
class ImageSource {
    sealed class Source {
        object Gallery : Source()
        object Camera : Source()

        /**
         * A photo handed to the app from outside, by its url.
         */
        class Url(val url: String) : Source()
    }
}
