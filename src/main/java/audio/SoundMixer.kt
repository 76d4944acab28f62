package audio

/**
 * The mix that a sound context's sounds play into.
 */
class SoundMixer
