/*
 * Immutable event carrying one integer position fixed at construction.
 */
package app.notes;

public final class PositionEvent {
    public final int position;

    public PositionEvent(int position) {
        this.position = position;
    }
}
