package event;

/**
 * Posted when the audio asks the reader to follow it again.
 */
public final class SyncRequestEvent {
}
