package config

/**
 * What moves the live wallpaper's landscape: the home screen's scroll.
 */
class ConfigSource
