/*
 * Holds no state; an instance means something only through its type.
 */
package app.notes;

public final class EmptyMarker {
    public EmptyMarker() {
    }
}
