package config

/**
 * How the landscapes of a context are drawn.
 */
class LandscapeConfig
