package event;

/**
 * The spoken word of an audio-synced chapter: its offset, the offset of the page segment it was
 * sought from and the word's distance into that segment.
 */
public final class AudioPositionEvent {
    public final int offset;
    public final int segmentStart;
    public final int segmentPosition;
    public final int chapterIndex;
    public final boolean chapterChanged;
    public final boolean seekRequested;

    /**
     * Every field is final and set only here, so an event never changes after it is posted and any
     * handler may keep it.
     */
    public AudioPositionEvent(int offset, int segmentStart, int segmentPosition, int chapterIndex, boolean chapterChanged, boolean seekRequested) {
        this.offset = offset;
        this.segmentStart = segmentStart;
        this.segmentPosition = segmentPosition;
        this.chapterIndex = chapterIndex;
        this.chapterChanged = chapterChanged;
        this.seekRequested = seekRequested;
    }
}
