/*
 * An immutable snapshot of the audio service's chapter and playback state, posted as one event so
 * a subscriber reads every value from the same moment. It only carries values: nothing is computed
 * or checked here.
 */
package event;

/**
 * Posted by the audio service when the chapter, play state or position changes.
 */
public final class ChapterChangedEvent {
    public final String chapterName;
    public final int chapterIndex;
    public final int chapterCount;
    public final float speed;
    public final boolean playing;
    public final int chapterDuration;
    public final int chapterOffset;
    public final int currentPosition;
    public final int totalDuration;
    public final int timerStatus;
    public final String audioSource;

    /**
     * Each field is final and set only here, so a posted event cannot change after a subscriber
     * receives it.
     */
    public ChapterChangedEvent(String chapterName, int chapterIndex, int chapterCount, float speed, boolean playing, int chapterDuration, int chapterOffset, int currentPosition, int totalDuration, int timerStatus, String audioSource) {
        this.chapterName = chapterName;
        this.chapterIndex = chapterIndex;
        this.chapterCount = chapterCount;
        this.speed = speed;
        this.playing = playing;
        this.chapterDuration = chapterDuration;
        this.chapterOffset = chapterOffset;
        this.currentPosition = currentPosition;
        this.totalDuration = totalDuration;
        this.timerStatus = timerStatus;
        this.audioSource = audioSource;
    }
}
