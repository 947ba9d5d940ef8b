package app.notes;

/**
 * Abstract and empty, so subclasses carry meaning through their type alone.
 */
public abstract class AudioStopEvent {
}
