package app.sound

/**
 * The SoundPool finished loading sample [sampleId]; [status] 0 means success.
 */
class AndroidSoundLoadEvent(val sampleId: Int, val status: Int)
