package event;

/**
 * Posted when the audio service lets its player go.
 */
public final class AudioReleaseEvent {
}
