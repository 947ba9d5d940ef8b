package event;

/**
 * Posted when the audio reaches the end of the book.
 */
public final class PlaybackEndEvent {
}
