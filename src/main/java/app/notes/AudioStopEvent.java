package app.notes;

/**
 * Empty: it carries its meaning through its type alone.
 */
public class AudioStopEvent {
}
