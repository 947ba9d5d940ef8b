/*
 * Hosts the full-screen audio player for a book: onCreateView wires every control to the shared
 * AudioPlayerService from ReaderManager and opens the book, either from a local audio file or as a
 * stream. User actions go to the service, and the service reports back through EventBus events.
 * ChapterChangedEvent redraws the time labels, seek bar, play icon, speed and sleep timer. Events
 * are received only between onStart and onStop. The book fields (bookId, password, coverPath,
 * bookTitle and the rest) must be set before the view is created, because onCreateView reads them
 * at once. Two launchers bring results back from the notes/contents screen (a position to seek to)
 * and from settings (a new seek step).
 */
package app.pdfreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.reader.index.ZipBookReader;
import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.SettingsActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.service.AudioPlayerService;

import com.squareup.picasso.Picasso;

import dialog.AmbientSoundDialog;
import dialog.TimerDialogFragment;
import event.ChapterChangedEvent;
import event.Mp3ServiceEvent;
import app.notes.NoteAddedEvent;
import app.notes.PositionEvent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import player.MiniPlayerHolder;
import player.ReaderSettings;
import player.ReadingStatsTracker;

/**
 * Acts as the listener for the progress seek bar and for the more-menu buttons; other controls get
 * their own lambdas in onCreateView.
 */
public class PlayerFragment extends Fragment
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	public static final String TAG = PlayerFragment.class.getSimpleName();
	/**
	 * Formats the speed reported by ChapterChangedEvent with up to two decimals and a trailing X,
	 * for example 1.25 as "1.25X" and 1.0 as "1X".
	 */
	public final DecimalFormat speedFormat = new DecimalFormat("#.##X");
	public TextView currentDurationLabel;
	public TextView totalDurationLabel;
	public TextView timerText;
	public TextView currentChapterText;
	public TextView chapterNameText;
	public TextView remainingTimeText;
	public View volumeView;
	public View timerView;
	public ImageView playButton;
	public SeekBar seekBar;
	public SeekBar volumeSeekBar;
	public AudioPlayerService audioService;
	public AudioManager audioManager;
	/**
	 * Milliseconds moved by the forward and back buttons; the 10000 default is replaced from
	 * ReaderSettings in onCreateView and again in onPrefsResult.
	 */
	public int seekStepMs = 10000;
	public TextView fwdTimeText;
	public TextView bwdTimeText;
	public TextView speedText;
	public ImageView coverImage;
	public ImageView backgroundImage;
	public ActivityResultLauncher notesLauncher;
	public ActivityResultLauncher settingsLauncher;
	public StatsSessionListener statsListener;
	public ImageView moreButton;
	public ImageView collapseButton;
	public ProgressBar playProgress;
	public View coverCard;
	public LinearLayout moreMenu;
	public TextView saveLabel;
	public ImageView saveIcon;
	public LinearLayout saveButton;

	public LinearLayout downloadButton;

	/**
	 * Book inputs set by the host before the view is created; playbackPosition is also kept
	 * current by PositionEvent.
	 */
	public String bookId;
	public String password;
	public int playbackPosition;
	public String bookTitle;
	public String coverPath;
	public ReaderListener readerListener;
	public int chapterIndex;

	/**
	 * Raw list of notes and bookmarks; NoteAddedEvent appends to it, and the notes screen gets it
	 * through TabsActivity.setTabList.
	 */
	public List notesAndMarks;
	/**
	 * Passed once to audioService.setBookAccess when the view is created; speed changes after that
	 * go through setSpeedIndex.
	 */
	public double playbackSpeed = 1.0;
	public int savedState; // 0 -> not saved, 1 -> saved, 2 -> saved from history
	/**
	 * When false, updateMenuLayout hides the download action whatever the book's sample or audio
	 * state.
	 */
	public boolean canDownload;

	/**
	 * Called from onCreateView, so each new view registers fresh launchers; this happens before
	 * onStart, while registration is still allowed.
	 */
	public void registerResultLaunchers()
	{
		notesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == Activity.RESULT_OK)
			{
				assert result.getData() != null;
				// The spinner replaces the play button until the next ChapterChangedEvent, which
				// hides the spinner and shows the button again.
				playProgress.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.INVISIBLE);
				// The extra is read as a long and narrowed to int. A missing extra seeks to 0.
				int position = (int) result.getData().getLongExtra("gotoPosition", 0);
				Log.i(TAG, "onActivityResult: position = " + position);
				if (audioService != null)
				{
					audioService.seekToPosition(position);
				}
			}
		});
		settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPrefsResult);
	}

	/**
	 * The result code is ignored, so the seek step and its labels are reloaded even when settings
	 * is closed without changes.
	 */
	public void onPrefsResult(ActivityResult result)
	{
		// A detached fragment has no context for ReaderSettings, so the reload is skipped.
		if (getContext() == null)return;
		seekStepMs = ReaderSettings.getInstance(getContext()).seekInterval;
		fwdTimeText.setText(String.valueOf(seekStepMs).substring(0, 2));
		bwdTimeText.setText(String.valueOf(seekStepMs).substring(0, 2));
		// The mini player shows the same seek step, so it is refreshed as well.
		MiniPlayerHolder.getInstance().refresh();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fragment is rebuilt on a configuration change instead of being kept with its fields.
		this.setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.yr_player_fragment_2, container, false);

		// These views are kept in fields because updateMenuLayout and onClick change them after
		// creation.
		moreMenu = v.findViewById(R.id.more_menu);
		saveLabel = v.findViewById(R.id.action_save_label);
		saveIcon = v.findViewById(R.id.action_save_icon);
		downloadButton = v.findViewById(R.id.action_download_book);
		saveButton = v.findViewById(R.id.action_save);

		v.findViewById(R.id.action_book_details).setOnClickListener(this);
		v.findViewById(R.id.action_save).setOnClickListener(this);
		v.findViewById(R.id.action_notes_and_marks).setOnClickListener(this);
		v.findViewById(R.id.action_download_book).setOnClickListener(this);
		v.findViewById(R.id.action_ambient_sound).setOnClickListener(this);
		v.findViewById(R.id.action_share).setOnClickListener(this);
		v.findViewById(R.id.action_settings).setOnClickListener(this);
		saveButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);

		coverImage = v.findViewById(R.id.book_cover);
		backgroundImage = v.findViewById(R.id.background);
		speedText = v.findViewById(R.id.speedup_icon);
		ImageView speedBackground = v.findViewById(R.id.speedup_bg);

		playButton = v.findViewById(R.id.play_button);
		playProgress = v.findViewById(R.id.play_progress);
		remainingTimeText = v.findViewById(R.id.remaining_time);
		TextView titleText = v.findViewById(R.id.title);
		currentChapterText = v.findViewById(R.id.current_chapter);
		chapterNameText = v.findViewById(R.id.chapter_name);
		currentDurationLabel = v.findViewById(R.id.current_duration_label);
		totalDurationLabel = v.findViewById(R.id.total_duration_label);
		timerText = v.findViewById(R.id.timer_text);
		volumeView = v.findViewById(R.id.volume_view);
		timerView = v.findViewById(R.id.timer_view);
		volumeSeekBar = v.findViewById(R.id.volume_seek_bar);
		seekBar = v.findViewById(R.id.seek_bar);

		LinearLayout speedMenu = v.findViewById(R.id.speed_clicked);
		seekBar.setOnSeekBarChangeListener(this);

		fwdTimeText = v.findViewById(R.id.fwd_time_text);
		bwdTimeText = v.findViewById(R.id.bwd_time_text);
		// The stored step (15000 ms by default) shows as "15". This uses the same two-digit cut as
		// onPrefsResult, so the interval must stay at five digits or more.
		seekStepMs = ReaderSettings.getInstance(requireContext()).seekInterval;
		fwdTimeText.setText(String.valueOf(seekStepMs).substring(0, 2));
		bwdTimeText.setText(String.valueOf(seekStepMs).substring(0, 2));

		// Events can only append notes after onStart, so creating the list here means
		// NoteAddedEvent always finds a list.
		if (notesAndMarks == null) notesAndMarks = new ArrayList();

		registerResultLaunchers();

		File coverFile;
		// Any coverPath that does not begin with "http" is treated as a local file and is loaded
		// only if that file exists, so a missing file leaves both images empty. coverPath must be
		// non-null here.
		if (getContext() != null)
		{
			if (!coverPath.startsWith("http"))
			{
				coverFile = new File(coverPath);

				if (coverFile.exists())
				{
					Picasso.get().load(coverFile).into(coverImage);
					// The same cover is loaded a second time with blur radius 25 as the background
					// behind the sharp cover.
					Picasso.get().load(coverFile).transform(new BlurTransformation(getContext(), 25)).into(backgroundImage);
				}
			}
			else if (getContext() != null)
			{
				Picasso.get().load(coverPath).into(coverImage);
				Picasso.get().load(coverPath).transform(new BlurTransformation(getContext(), 25)).into(backgroundImage);
			}
		}

		// If ReaderManager has no service, nothing is opened, and every playback control below
		// returns early on the null check.
		audioService = ReaderManager.getInstance().getAudioSyncService();

		if (audioService != null)
		{
			// The listener and the activity intent are given to the service before open or
			// openStream is called.
			audioService.setBookAccess(playbackSpeed);
			audioService.setListener(readerListener);
			audioService.readerIntent = requireActivity().getIntent();
			// A book with an audio file in local storage is opened directly; otherwise the same
			// arguments go to openStream.
			if(ZipBookReader.hasAudioBook(bookId))
				audioService.open(bookId, password,  playbackPosition, chapterIndex, bookTitle);
			else
				audioService.openStream(bookId, password,  playbackPosition, chapterIndex, bookTitle);
		}

		titleText.setText(bookTitle);

		// The volume bar works in the music stream's own steps, from 0 to its maximum, so its
		// progress maps directly onto the system volume.
		audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setProgress(currentVolume);
		volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));
		volumeView.setOnClickListener((view) -> volumeView.setVisibility(View.GONE));
		coverCard = v.findViewById(R.id.card_view_book_cover);
		coverCard.setOnClickListener(view -> {
			if (audioService == null) return;
			// The icon is chosen from the state before the toggle: a playing service gets the play
			// icon because it is about to pause.
			playButton.setImageResource(audioService.isPlaying()? R.drawable.ic_play : R.drawable.icon_pause);
			audioService.togglePlayPause();
		});
		// Unlike the cover card, this leaves the icon alone; the icon is set from event.playing in
		// the next ChapterChangedEvent.
		playButton.setOnClickListener(view -> {
			if (audioService == null) return;
			audioService.togglePlayPause();
		});

		v.findViewById(R.id.fwd_seconds_button).setOnClickListener(view -> {
			if (audioService == null) return;
			audioService.seekForward(seekStepMs);
		});

		v.findViewById(R.id.bwd_seconds_button).setOnClickListener(view -> {
			if (audioService == null) return;
			audioService.seekBack(seekStepMs);
		});

		// Next and previous show the spinner until a ChapterChangedEvent for the new chapter
		// restores the play button.
		v.findViewById(R.id.next_button).setOnClickListener(view -> {
			if (audioService == null) return;
			playProgress.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			audioService.playNext();
		});

		v.findViewById(R.id.previous_button).setOnClickListener(view -> {
			if (audioService == null) return;
			playProgress.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.INVISIBLE);

			audioService.playPrevious();
		});

		v.findViewById(R.id.timer_icon).setOnClickListener(view -> showTimerDialog(speedMenu, view));

		v.findViewById(R.id.volume_icon).setOnClickListener(view -> {
			// The bar is reset from the current system volume before the panel is shown, because
			// the volume may have changed while the panel was hidden.
			volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			volumeView.setVisibility(volumeView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		});

		v.findViewById(R.id.toc).setOnClickListener(view -> {

			// TabsActivity takes the book path through a static setter, and the "player" extra
			// marks this launch. Its result comes back through notesLauncher, which seeks to the
			// returned "gotoPosition".
			TabsActivity.setBookPath(bookId);
			Intent intent = new Intent(getActivity(), TabsActivity.class);
			intent.putExtra("player", true);
			notesLauncher.launch(intent);

		});

		v.findViewById(R.id.book_mark_icon).setOnClickListener(view -> {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

			alertDialogBuilder.setTitle(getString(R.string.add_note));

			final EditText input = new EditText(getActivity());
			alertDialogBuilder.setView(input);

			// Only a null text is skipped, so an empty entry is still sent to postNote. The
			// service is checked when Save is pressed, not when the dialog opens.
			alertDialogBuilder.setPositiveButton(getString(R.string.save), (dialog, which) -> {
				if (input.getText() != null)
				{
					if (audioService == null) return;
					audioService.postNote(input.getText().toString());
				}
			});

			alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);

			alertDialogBuilder.create().show();
		});

		// Opening the speed menu switches the button to the white circle; each choice below hides
		// the menu and restores the normal circle.
		v.findViewById(R.id.speedup).setOnClickListener((view) -> {
			speedMenu.setVisibility(View.VISIBLE);
			speedBackground.setImageResource(R.drawable.white_circle_button);
		});
		// Indices 0 to 4 go to setSpeedIndex in the order of the buttons: 0.75x, 1x, 1.25x, 1.5x
		// and 2x.
		v.findViewById(R.id.speedup_75x).setOnClickListener((view) -> {
			if (audioService == null) return;
			audioService.setSpeedIndex(0);
			speedMenu.setVisibility(View.GONE);
			speedBackground.setImageResource(R.drawable.circle_button);
		});
		v.findViewById(R.id.speedup_1x).setOnClickListener((view) -> {
			if (audioService == null) return;
			audioService.setSpeedIndex(1);
			speedMenu.setVisibility(View.GONE);
			speedBackground.setImageResource(R.drawable.circle_button);
		});
		v.findViewById(R.id.speedup_1_25x).setOnClickListener((view) -> {
			if (audioService == null) return;
			audioService.setSpeedIndex(2);
			speedMenu.setVisibility(View.GONE);
			speedBackground.setImageResource(R.drawable.circle_button);
		});
		v.findViewById(R.id.speedup_1_5x).setOnClickListener((view) -> {
			if (audioService == null) return;
			audioService.setSpeedIndex(3);
			speedMenu.setVisibility(View.GONE);
			speedBackground.setImageResource(R.drawable.circle_button);
		});
		v.findViewById(R.id.speedup_2x).setOnClickListener((view) -> {
			if (audioService == null) return;
			audioService.setSpeedIndex(4);
			speedMenu.setVisibility(View.GONE);
			speedBackground.setImageResource(R.drawable.circle_button);
		});


		moreButton = v.findViewById(R.id.more);
		collapseButton = v.findViewById(R.id.collapse);
		// An "mp3" book leaves through the activity's back handling; any other type, and a book
		// whose info cannot be read, collapses the player instead. The host activity must be a
		// ReaderActivity for these casts.
		collapseButton.setOnClickListener(view -> {
			IxtaraFileInfo fileInfo = ZipBookReader.readBookInfo(bookId);
			if(fileInfo!=null)
			if(fileInfo.type.equals("mp3"))
				((ReaderActivity) getActivity()).onBackPressed();
			else
				((ReaderActivity) getActivity()).collapsePlayer();
			else
				((ReaderActivity) getActivity()).collapsePlayer();
		});

		// The menu is laid out once here and again each time it opens, so changes to savedState or
		// the book's files show up.
		updateMenuLayout();

		moreButton.setOnClickListener((view) -> {
			if (moreMenu.getVisibility()==View.VISIBLE)
			{
				moreMenu.setVisibility(View.GONE);
			}
			else
			{
				updateMenuLayout();
				moreMenu.setVisibility(View.VISIBLE);
			}
		});



		return v;

	}

	/**
	 * Sets the save and download entries from savedState and canDownload. It then picks the menu
	 * background by how many of the two are visible: none uses the small background, both the
	 * large, one the medium.
	 */
	public void updateMenuLayout()
	{
		// layout buttons
		switch (savedState)
		{
			case ReaderBuilder.SAVE_STATE_NOT_SAVED:
				saveButton.setVisibility(View.VISIBLE);
				saveLabel.setText(getResources().getString(R.string.save_on_shelf));
				saveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_save, null));
			break;

			// The saved state changes only the label and icon, not visibility, so a save button
			// hidden earlier by the disabled state stays hidden.
			case ReaderBuilder.SAVE_STATE_SAVED:
				saveLabel.setText(getResources().getString(R.string.saved_on_shelf));
				saveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_saved, null));
			break;

			case ReaderBuilder.SAVE_STATE_DISABLED:
				saveButton.setVisibility(View.GONE);
			break;
		}

		if(!canDownload)
		{
			downloadButton.setVisibility(View.GONE);
		}
		else
		{
			// With downloads allowed, the download entry is still hidden for a sample book and for
			// a book whose audio is already local.
			if(ZipBookReader.readBookInfo(bookId)!=null && ZipBookReader.readBookInfo(bookId).isSample)
				downloadButton.setVisibility(View.GONE);
			else
				if(ZipBookReader.hasAudioBook(bookId))
					downloadButton.setVisibility(View.GONE);
			else
					downloadButton.setVisibility(View.VISIBLE);
		}

		if (downloadButton.getVisibility() ==View.GONE && saveButton.getVisibility()==View.GONE)
		{
			moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_small, null));
		}
		else if (downloadButton.getVisibility() !=View.GONE && saveButton.getVisibility()!=View.GONE)
		{
			moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_large, null));
		}
		else moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_medium, null));
	}

	/**
	 * The volume panel and speed menu are closed first so they do not stay open behind the dialog;
	 * the chosen option comes back through TimerDialogListener.
	 */
	public void showTimerDialog(LinearLayout speedMenu, View view)
	{
		volumeView.setVisibility(View.GONE);
		speedMenu.setVisibility(View.GONE);
		TimerDialogFragment dialogFragment = new TimerDialogFragment();
		dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		dialogFragment.listener = new TimerDialogListener(this);
		dialogFragment.show(requireActivity().getSupportFragmentManager(), "timer-dialog");
	}

	// starts playback if paused, then applies the chosen sleep timer option
	public static void applyTimerOption(PlayerFragment fragment, int option)
	{
		if (fragment.audioService == null) return;
		if (!fragment.audioService.isPlaying())
		{
			// Inside this branch isPlaying() is false, so the pause icon is always chosen here,
			// before the toggle starts playback.
			fragment.playButton.setImageResource(fragment.audioService.isPlaying() ? R.drawable.ic_play : R.drawable.icon_pause);
			fragment.audioService.togglePlayPause();
		}
		switch (option)
		{
			// Option 0 cancels the timer and hides its view; other options leave timerView
			// visibility to timerStatus in the next ChapterChangedEvent. Any option outside 0 to 5
			// still starts playback but changes no timer.
			case 0:
				fragment.timerView.setVisibility(View.GONE);
				fragment.audioService.cancelSleepTimer();
				break;
			case 1:
				// The timer values are in milliseconds: 480000 is 8 minutes, 900000 is 15, 1800000
				// is 30 and 3600000 is 60.
				fragment.audioService.setSleepTimer(480000, false);
				fragment.timerText.setText(R.string.eight_minutes);
				break;
			case 2:
				fragment.audioService.setSleepTimer(900000, false);
				fragment.timerText.setText(R.string.fifteen_minutes);
				break;
			case 3:
				fragment.audioService.setSleepTimer(1800000, false);
				fragment.timerText.setText(R.string.thirty_minutes);
				break;
			case 4:
				fragment.audioService.setSleepTimer(3600000, false);
				fragment.timerText.setText(R.string.sixty_minutes);
				break;
			case 5:
				// End of chapter passes no duration and sets the flag instead.
				fragment.audioService.setSleepTimer(0, true);
				fragment.timerText.setText(R.string.end_of_chapter);
				break;
			default:
				break;
		}
	}

	/**
	 * Nothing happens while dragging; the new position is applied only in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean b)
	{

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if (audioService != null)
		{
			// Playback pauses while the thumb is held, so position updates do not move the bar
			// under the finger.
			audioService.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (audioService == null) return;

		int total = audioService.getDuration();

		// Progress is read as a percent of the chapter, so the seek bar max is assumed to be 100.
		// Example: progress 40 on a 300 s chapter gives 0.40 * 300 = second 120.
		final int second = (int) ((seekBar.getProgress() / 100.0f) * total);
		audioService.seekToSecond(second);
		// This toggle follows the pause() from onStartTrackingTouch, so it switches back from the
		// paused state after the seek.
		audioService.togglePlayPause();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(Mp3ServiceEvent event)
	{
		// A listening session is started only for books whose type is "mp3". bookInfo is read
		// twice, so a null from the second read is not guarded.
		if (ZipBookReader.readBookInfo(bookId) !=null && ZipBookReader.readBookInfo(bookId).type.equals("mp3"))
		{
			// The tracker is reset before the session starts, so each Mp3ServiceEvent begins a new
			// session at the current chapter and position. The two word counts are set after
			// startSession.
			ReadingStatsTracker tracker = ReadingStatsTracker.get(getActivity());
			tracker.reset();
			tracker.startSession(chapterIndex, 1, playbackPosition);
			tracker.wordsPerMinute = 0;
			tracker.wordsPerPage = 1;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PositionEvent event)
	{
		if (readerListener != null)
		{
			// The listener is told first, and then the stored position is updated;
			// onSaveBookClicked and the session start in the Mp3 handler read it later.
			readerListener.onPositionChanged(event.position);
		}
		playbackPosition = event.position;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(NoteAddedEvent event)
	{
		// Each added note is appended, and the whole list, not just the new note, is sent to the
		// listener.
		notesAndMarks.add(event.note);
		if (readerListener != null)
		{
			readerListener.onSyncNotesAndMarks(notesAndMarks);
		}
	}

	@SuppressLint("SetTextI18n")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ChapterChangedEvent event)
	{
		// The chapter header is built here, before the empty-source check, so it is shown even
		// when the chapter has no audio. chapterIndex is zero-based: index 2 of 10 shows as
		// chapter 3 from 10.
		if (audioService == null) return;
		currentChapterText.setText(getResources().getString(R.string.chapter));
		currentChapterText.append(" ");
		currentChapterText.append(String.format(Locale.US, " %d ", (event.chapterIndex + 1)));
		currentChapterText.append(" ");
		currentChapterText.append(getResources().getString(R.string.from));
		currentChapterText.append(" ");
		currentChapterText.append(String.format(Locale.US, " %d ", event.chapterCount));
		chapterNameText.setText(event.chapterName);

		// A chapter with no audio source disables play and seeking, shows zero times, and returns
		// before the remaining-time, speed and timer updates.
		if(event.audioSource.isEmpty()){
			playProgress.setVisibility(View.GONE);
			currentDurationLabel.setText(R.string._00_00);
			totalDurationLabel.setText(R.string._00_00);

			playButton.setEnabled(false);
			seekBar.setEnabled(false);
			return;
		}else{
			playButton.setEnabled(true);
			seekBar.setEnabled(true);
		}
		int currentPosition = event.currentPosition;
		// duration is the time left in the chapter and is shown with a leading "- ".
		int duration = event.chapterDuration - currentPosition;

		// Positions and durations here are seconds. Example: position 150 in a 600 s chapter that
		// starts at 1200 s of a 5400 s book gives "- 07:30" left in the chapter, "02:30" elapsed,
		// and 5400 - 1350 = 4050 s left in the book.
		int bookCurrent = currentPosition + event.chapterOffset;
		int remainingTime = event.totalDuration - bookCurrent;

		totalDurationLabel.setText(
				"- " + formatTime(duration));

		currentDurationLabel.setText(formatTime(currentPosition));

		// Continuing the example, 4050 s gives 1 hour and 7 minutes; an hour or minute count under
		// one shows the "less than one minute" text.
		int hours = remainingTime / 3600;
		int minutes = (remainingTime % 3600) / 60;

		StringBuilder st = new StringBuilder();
		st.append(getResources().getString(R.string.remaining)).append(" ");
		if (hours == 0 && minutes < 1)
		{
			st.append(getResources().getString(R.string.less_than_one_minute));
		}
		else
		{
			// The word is chosen by count: 1 uses the singular resource, 2 to 10 use the plural
			// resource, and above 10 use the singular resource again; "and" is added only when
			// minutes follow.
			if (hours > 0)
			{
				st.append(hours).append(" ");
				if (hours == 1)
				{
					st.append(getResources().getString(R.string.hour));
				}
				else if (hours <= 10)
				{
					st.append(getResources().getString(R.string.hours));
				}
				else
				{
					st.append(getResources().getString(R.string.hour));
				}
				if (minutes > 0) st.append(" ").append(getResources().getString(R.string.and)).append(" ");
			}
			if (minutes > 0)
			{
				st.append(minutes).append(" ");
				if (minutes == 1)
				{
					st.append(getResources().getString(R.string.minute));
				}
				else if (minutes <= 10)
				{
					st.append(getResources().getString(R.string.minutes));
				}
				else
				{
					st.append(getResources().getString(R.string.minute));
				}
			}
		}
		remainingTimeText.setText(st);

		// Progress is a percent of the chapter: 150 of 600 s gives 25. With a zero chapterDuration
		// the float division gives NaN or Infinity, which cast to 0 or Integer.MAX_VALUE.
		int progressPer = (int) ((((float) currentPosition / event.chapterDuration) * 100));
		seekBar.setProgress(progressPer);

		// The header is built again with the same values, after the time updates.
		currentChapterText.setText(getResources().getString(R.string.chapter));
		currentChapterText.append(" ");
		currentChapterText.append(String.format(Locale.US, " %d ", (event.chapterIndex + 1)));
		currentChapterText.append(" ");
		currentChapterText.append(getResources().getString(R.string.from));
		currentChapterText.append(" ");
		currentChapterText.append(String.format(Locale.US, " %d ", event.chapterCount));
		chapterNameText.setText(event.chapterName);

		speedText.setText(speedFormat.format(event.speed));

		playProgress.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		// The play icon follows the service's state; it is not flipped locally by the play button.
		playButton.setImageResource(event.playing ? R.drawable.icon_pause : R.drawable.ic_play);

		// -2: no timer, -1: until end of chapter, 0: finished, otherwise remaining milliseconds
		timerView.setVisibility(event.timerStatus != -2 ? View.VISIBLE : View.GONE);

		if (event.timerStatus == -1)
		{
			timerText.setText(R.string.end_of_chapter);
		}
		else if (event.timerStatus == -2)
		{
			timerText.setText("");
		}
		else if (event.timerStatus == 0)
		{
			timerText.setText(R.string.timer_finished);
		}
		else
		{
			// timerStatus is in milliseconds and formatTime takes seconds: 125000 becomes 125 and
			// shows as "02:05".
			timerText.setText(formatTime(event.timerStatus / 1000));
		}
	}

	/**
	 * Takes whole seconds. Hours are shown only when nonzero, so 3725 gives "01:02:05" and 65
	 * gives "01:05". Locale.US keeps ASCII digits.
	 */
	public static String formatTime(int s)
	{
		int hours = s / 3600;
		int minutes = (s % 3600) / 60;
		int seconds = s % 60;

		if (hours > 0)
		{

			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		}

		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registration is paired with onStop, so events are handled only while the fragment is
		// started; events posted while it is stopped are not received here.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.action_book_details)
		{
			// Like share below, these actions tell a host that set a listener.
			if (readerListener != null) readerListener.onBookDetailsCLicked();
			moreMenu.setVisibility(View.GONE);
		}
		else if (id == R.id.action_save)
		{
			if (readerListener != null) readerListener.onSaveBookClicked(playbackPosition);
			moreMenu.setVisibility(View.GONE);
		}
		else if (id == R.id.action_notes_and_marks)
		{
			// TabsActivity gets the book, title and notes list through static setters before
			// launch; the "type" extra 222 selects its mode, and a chosen position returns through
			// notesLauncher.
			TabsActivity.setBookPath(bookId);
			TabsActivity.setTabTitle(bookTitle);
			TabsActivity.setTabList(notesAndMarks);
			Intent intent = new Intent(getActivity(), TabsActivity.class);
			intent.putExtra("type", 222);
			notesLauncher.launch(intent);
			moreMenu.setVisibility(View.GONE);
		}
		else if (id == R.id.action_download_book)
		{
			// Download and save go to the listener with no local fallback; save passes the last
			// position from PositionEvent.
			if (readerListener != null) readerListener.onDownloadBook();
			moreMenu.setVisibility(View.GONE);
		}
		else if (id == R.id.action_share)
		{
			if (readerListener != null) readerListener.onShareBook();
			moreMenu.setVisibility(View.GONE);
		}
		else if (id == R.id.action_settings)
		{
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			// The result goes to onPrefsResult, which reloads the seek step.
			settingsLauncher.launch(intent);
			moreMenu.setVisibility(View.GONE);
		}
		else if (id == R.id.action_ambient_sound)
		{
			AmbientSoundDialog dialog = new AmbientSoundDialog();
			dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			dialog.show(requireActivity().getSupportFragmentManager(), "ambient-dialog");
			moreMenu.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume: ");
		// Since onStop unregisters from EventBus, the service is asked to post its progress again
		// when the fragment resumes.
		if (audioService != null) audioService.postProgress();
		// The top buttons and cover are made visible on every resume.
		moreButton.setVisibility(View.VISIBLE);
		collapseButton.setVisibility(View.VISIBLE);
		coverCard.setVisibility(View.VISIBLE);
		if(audioService!=null)
			audioService.clearSubscriptionFlag();
	}
}
