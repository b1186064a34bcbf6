package cache

/**
 * The sounds that a sound context has loaded. The sound manager keeps each file it loaded, so
 * the cache holds nothing of its own.
 */
class SoundCache
