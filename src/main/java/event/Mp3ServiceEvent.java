package event;

/**
 * Posted when the audio service has loaded its book.
 */
public final class Mp3ServiceEvent {
}
