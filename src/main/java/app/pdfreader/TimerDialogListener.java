package app.pdfreader;

/**
 * Hands the sleep timer option picked in TimerDialogFragment to its PlayerFragment.
 */
public final class TimerDialogListener {
    public final PlayerFragment panel;

    public TimerDialogListener(PlayerFragment sPanel) {
        this.panel = sPanel;
    }

    public void onOptionSelected(int option) {
        PlayerFragment.applyTimerOption(panel, option);
    }
}
