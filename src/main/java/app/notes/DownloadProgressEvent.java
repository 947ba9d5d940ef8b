package app.notes;

/**
 * Carries one int value, fixed at construction. No range is enforced.
 */
public final class DownloadProgressEvent {
    public final int value;

    public DownloadProgressEvent(int i) {
        this.value = i;
    }
}
