/*
 * Immutable event recording, as one flag, whether a download succeeded.
 */
package app.notes;

public final class DownloadResultEvent {

    public final boolean success;

    public DownloadResultEvent(boolean success) {
        this.success = success;
    }
}
