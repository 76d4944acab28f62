package yo.lib.mp.model.landscape.showcase

/**
 * A showcase answer: its text, stored as it came, and the model parsed from it.
 */
class ShowcaseResponseWrapper(val json: String, val serverShowcase: ServerShowcaseModel)
