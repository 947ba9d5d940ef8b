package app.notes;

/**
 * Carries a single boolean result, fixed at construction, and no other state.
 */
public final class DownloadResultEvent {

    public final boolean flag;

    public DownloadResultEvent(boolean flag) {
        this.flag = flag;
    }
}
