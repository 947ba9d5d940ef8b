package app.pdfreader;

/**
 * Holds only a reference to its PlayerFragment and has no behaviour of its own.
 */
public final class TimerDialogListener {
    public final PlayerFragment panel;

    public TimerDialogListener(PlayerFragment sPanel) {
        this.panel = sPanel;
    }

}
