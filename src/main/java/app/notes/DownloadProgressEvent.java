/*
 * Immutable event carrying a single percent value, set at construction.
 */
package app.notes;

public final class DownloadProgressEvent {
    public final int percent;

    public DownloadProgressEvent(int percent) {
        this.percent = percent;
    }
}
