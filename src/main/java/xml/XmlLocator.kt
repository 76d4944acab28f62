package xml

/**
 * Where a packaged resource (an XML file, an atlas image or its binary index) is found; each
 * kind of place implements it, such as an Android resource id.
 */
interface XmlLocator
