package event;

/**
 * Posted when the ambient sounds of the pack are loaded.
 */
public final class SoundsLoadedEvent {
}
