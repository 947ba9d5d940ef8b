package player;

/**
 * What the host app's mini player does when tapped or closed.
 */
public interface MiniPlayerListener {
    void onClick();

    /**
     * lastViewedPosition is the service's position at close, or 0 when no service was bound.
     */
    void onClose(int lastViewedPosition);
}
