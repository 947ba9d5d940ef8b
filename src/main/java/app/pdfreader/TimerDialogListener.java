package app.pdfreader;

/**
 * Hands the sleep timer option picked in TimerDialogFragment to its PlayerFragment.
 */
public final class TimerDialogListener {
    public final PlayerFragment fragment;

    public TimerDialogListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    public void onOptionSelected(int option) {
        PlayerFragment.applyTimerOption(fragment, option);
    }
}
