package event;

/**
 * Whether the audio plays, and at what speed.
 */
public final class PlaybackStateEvent {
    public final boolean playing;
    public final float speed;

    /**
     * Both fields are final, so one event can be shared freely.
     */
    public PlaybackStateEvent(boolean playing, float speed) {
        this.playing = playing;
        this.speed = speed;
    }
}
