/*
 * Settings screen backed by the object from ReaderSettings.getInstance. onCreateView sets up the
 * action bar, copies three stored flags into switches and binds listeners. Each flag can be
 * toggled by its switch or by its surrounding row view; both go to one handler that inverts the
 * switch and writes the resulting state back to settings. Three other rows open dialogs for page
 * numbers, reader animation and skip time.
 */
package app.pdfreader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.ixtara.reader.R;

import dialogs.AnimationPickerDialog;
import dialogs.PageNumberDialog;
import dialogs.SkipTimeDialog;
import player.ReaderSettings;

public class ReaderSettingsFragment extends Fragment {
    public SwitchCompat volumeSwitch;
    public SwitchCompat keepAwakeSwitch;
    public SwitchCompat progressSwitch;
    public ReaderSettings settings;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // The host must be an AppCompatActivity; the cast fails otherwise.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        settings = ReaderSettings.getInstance(activity);

        View rootView = inflater.inflate(R.layout.fragment_reader_settings, container, false);
        final ActionBar actionBar = activity.getSupportActionBar();
        // Action bar setup and the options-menu flag happen only when the activity has an action
        // bar.
        if (actionBar != null) {
            setHasOptionsMenu(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }
        if (getActivity() != null) getActivity().setTitle(getResources().getString(R.string.settings));

        volumeSwitch = rootView.findViewById(R.id.isVolumeUsed);
        keepAwakeSwitch = rootView.findViewById(R.id.isKeepAwakeUsed);
        progressSwitch = rootView.findViewById(R.id.isProgressEnabled);

        // The switches start from the stored values.
        volumeSwitch.setChecked(settings.volumeKeysEnabled);
        keepAwakeSwitch.setChecked(settings.keepScreenOn);
        progressSwitch.setChecked(settings.progressEnabled);
        bindListeners(rootView);
        // Indicate we want to update menus
        setHasOptionsMenu(true);
        return rootView;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the settings activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each switch and its row share one handler, so a tap on either changes the same setting.
     */
    public void bindListeners(final View root) {
        volumeSwitch.setOnClickListener(this::onVolumeToggled);
        keepAwakeSwitch.setOnClickListener(this::onKeepAwakeToggled);
        progressSwitch.setOnClickListener(this::onProgressToggled);
        root.findViewById(R.id.volumeUsed).setOnClickListener(this::onVolumeToggled);
        root.findViewById(R.id.keepAwake).setOnClickListener(this::onKeepAwakeToggled);
        root.findViewById(R.id.enableProgress).setOnClickListener(this::onProgressToggled);
        root.findViewById(R.id.page_number).setOnClickListener(this::showPageNumberDialog);
        root.findViewById(R.id.reader_animation).setOnClickListener(v -> showAnimationPicker());
        root.findViewById(R.id.player_skip_time).setOnClickListener(this::showSkipTimeDialog);
    }

    /**
     * Reads the switch after inverting it, so the stored value matches what the switch shows
     * afterwards.
     */
    public void onVolumeToggled(final View v) {
        volumeSwitch.setChecked(!volumeSwitch.isChecked());
        settings.setVolumeKeysEnabled(Boolean.valueOf(volumeSwitch.isChecked()));
    }

    public void onKeepAwakeToggled(final View v) {
        keepAwakeSwitch.setChecked(!keepAwakeSwitch.isChecked());
        settings.setKeepScreenOn(Boolean.valueOf(keepAwakeSwitch.isChecked()));
    }

    public void onProgressToggled(final View v) {
        progressSwitch.setChecked(!progressSwitch.isChecked());
        settings.setProgressEnabled(progressSwitch.isChecked());
    }


    /**
     * Returns when detached. The chosen animation type is stored through
     * settings.setReaderAnimation by the dialog's onTypeSelected callback, which is assigned right
     * after show.
     */
    public void showAnimationPicker() {
        if (getActivity() == null) return;
        final AnimationPickerDialog dialogFragment =
                new AnimationPickerDialog();

        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "tag");

        dialogFragment.onTypeSelected = type -> settings.setReaderAnimation(type);
    }

    /**
     * The skip-time and page-number dialogs get no callback from this fragment.
     */
    public void showSkipTimeDialog(final View v) {
        if (getActivity() != null) {
            DialogFragment newFragment = new SkipTimeDialog();
            newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            newFragment.show(getActivity().getSupportFragmentManager(), "tag");
        }
    }

    public void showPageNumberDialog(final View v) {
        if (getActivity() != null) {
            DialogFragment newFragment = new PageNumberDialog();
            newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            newFragment.show(getActivity().getSupportFragmentManager(), "tag");
        }
    }
}
