package player;

/**
 * Keeps the mini player that is on screen, so the audio service and the reader can update it.
 */
public final class MiniPlayerHolder {
    private static MiniPlayerHolder instance;

    public MiniPlayer miniPlayer;

    public static MiniPlayerHolder getInstance() {
        if (instance == null) instance = new MiniPlayerHolder();
        return instance;
    }

    /** Fills the mini player's views again from its fields. */
    public void refresh() {
        // Both calls do nothing while no mini player is held, so callers need not check first.
        if (miniPlayer != null) miniPlayer.bind();
    }

    public void updatePlayPause() {
        if (miniPlayer != null) miniPlayer.updatePlayPause();
    }
}
