/*
 * Shows one page of a book: its text, highlight and note marks, note and bookmark icons, a pulsing
 * note marker, a search hit and images read from the book's zip file. onCreateView restores the
 * page fields from saved state and inflates the layout, then initViews binds and styles the views
 * and calls rebuildLayout. rebuildLayout builds a PageLayout, decorates a copy of the text with
 * spans and posts it to the main looper, where showText displays it. Marks are stored as chapter
 * offsets and turned into page indices through pageLayout and this page's offset. Context-menu
 * actions change MarkSpans in the shown text, and syncHighlights then rebuilds the highlights list
 * and merges it into the host's list.
 */
package app.pdfreader;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.pager.transform.FlipAnimation;
import app.book.PageMetrics;
import app.reader.index.ZipBookReader;
import app.reader.ui.ChromeVisibilityListener;
import app.reader.ui.ReaderChrome;
import dialogs.AddNoteDialog;
import app.font.FontManager;
import app.reader.ReaderPagerAdapter;
import pagination.JustifiedLayoutBuilder;
import pagination.PageLayout;
import pagination.SimpleLayoutBuilder;
import app.pulse.PulseSpan;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.widgets.ReaderTextView;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import player.ReaderSettings;

/**
 * Displays the text on a single page.
 */
public class ReaderPageFragment extends Fragment {

	/**
	 * Log tag, also used by addHighlights for its per-mark trace.
	 */
	public static final String TAG = ReaderPageFragment.class.getSimpleName();

	/** Highlight mark colors, with alpha channel */
	public static final int[] HIGHLIGHT_COLORS =
	{ NotesAndMarks.HIGHLIGHT_COLOR_BLUE_VALUE, NotesAndMarks.HIGHLIGHT_COLOR_ORANGE_VALUE,
			NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_VALUE, NotesAndMarks.HIGHLIGHT_COLOR_GREEN_VALUE };

	/** View containing our text view and custom selection/URL/tap handling */
	public FrameLayout rootView;
	/** Hosting reader fragment */
	public ReaderFragment host;

	/** String to display for global progress marker */
	public String progressText;
	/** The page label to display ("Page N") */
	public CharSequence timeText;
	/** Displays the global progress marker */
	public TextView progressView;
	/** Displays the page label */
	public TextView timeView;

	/** View for the main text */
	public ReaderTextView textView;
	/** The layout from post-processing */
	public PageLayout pageLayout;

	/** Text to display */
	public CharSequence mainText;
	/**
	 * Saved and restored with the page state only; nothing else in this class reads it.
	 */
	public String bookTitle;
	/**
	 * Passed to colors.getBackgroundDrawable to choose the page background resource.
	 */
	public boolean showBorder;
	/** Text file path */
	public String textSource;
	/** Offset of this page in the chapter */
	public int offset;
	/** Position of this page in the text */
	public int position;
	/**
	 * Width handed to the layout builders, which also get this width minus metrics.sidePadding;
	 * loadImageSpans uses it as the full width of a lone image.
	 */
	public int mainTextWidth;
	/** The current font */
	public Font font;
	/**
	 * Given to TextView.setTextSize, so it is read in scaled pixels.
	 */
	public int textSize;
	/**
	 * Index into font.getLineSpaceMultiplier(); it must be a valid index for the current font.
	 */
	public int lineSpacing;
	/** Is this page justified? */
	public boolean justified;
	/** Is this the last page? */
	public boolean lastPage;
	/** Do we use arabic typography? */
	public boolean isArabic;

	/**
	 * Shared PageMetrics instance that supplies the text origin, the paddings, the chrome heights,
	 * the icon sizes and the touch slop.
	 */
	public PageMetrics metrics;

	/** Front pointer of context menu */
	public View pointerFront;
	/** Back pointer of context menu */
	public View pointerBack;
	/**
	 * Context menu container that holds a front face and a back face; a flip animation swaps the
	 * two.
	 */
	public FrameLayout contextMenu;
	public LinearLayout frontMenu;
	public LinearLayout backMenu;

	/**
	 * Selection ends as text indices; applySelectionHighlight sorts start and end itself, so
	 * either order is accepted.
	 */
	public int selectionStart, selectionEnd, selectionAnchor, selectionOffset;
	public boolean isSelecting;

	/**
	 * Marks shown on this page, with offsets from the chapter start; syncHighlights rebuilds the
	 * list from the MarkSpans in the shown text.
	 */
	public LinkedList<NotesAndMarks> highlights;

	/** Icons for notes */
	public RelativeLayout noteHolder;
	/** Chapter offset at which a pulsing note marker is shown */
	public int pendingNoteOffset = -1;

	/**
	 * Reader colour scheme; a restore without one falls back to ReaderColors.LIGHT.
	 */
	public ReaderColors colors;
	/**
	 * Fill paint whose colour is set to the background colour when the state is restored.
	 */
	public final Paint paint = new Paint();
	public int touchX;
	public int touchY;

	public MagnifierView magnifier;
	public Bitmap snapshot;
	public ObjectAnimator highlightAnimator;

	public static Bitmap cachedBitmap;

	/** Book offset of the search hit shown on this page, or -1. */
	public int searchResultOffset = -1;

	/**
	 * On a restore, only the framework state is used, and only when mainText has not already been
	 * set on this instance. Fields that were set before the view was created are kept.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The keys match those written by onSaveInstanceState.
		if (savedInstanceState != null && mainText == null) {
			mainText = savedInstanceState.getCharSequence("extra_main_text");
			// How far from the beginning of the chapter
			offset = savedInstanceState.getInt("extra_offset");
			position = savedInstanceState.getInt("extra_position");
			lastPage = savedInstanceState.getBoolean("extra_last_page");
			progressText = savedInstanceState.getString("extra_progress_text");
			timeText = savedInstanceState.getCharSequence("extra_time_text");
			FragmentActivity activity = getActivity();
			// FontManager is a lazily created singleton, so a restore can run before anything else
			// has created it.
			if (FontManager.instance == null) {
				FontManager.instance = new FontManager(activity);
			}
			FontManager fontManager = FontManager.instance;
			String fontName = savedInstanceState.getString("extra_font_name");
			// Fonts are saved by their key in fontManager.fonts; an unknown key falls back to
			// Font.DEFAULT.
			Font restoredFont = (Font) fontManager.fonts.get(fontName);
			if (restoredFont == null) {
				restoredFont = Font.DEFAULT;
			}
			font = restoredFont;
			textSize = savedInstanceState.getInt("extra_text_size");
			lineSpacing = savedInstanceState.getInt("extra_line_spacing");
			justified = savedInstanceState.getBoolean("extra_justification");
			colors = (ReaderColors) savedInstanceState.getSerializable("extra_reader_colors");
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Same lazy singleton pattern as FontManager, built from the display metrics.
			if (PageMetrics.instance == null) {
				PageMetrics.instance = new PageMetrics(displayMetrics);
			}
			metrics = PageMetrics.instance;
			textSource = savedInstanceState.getString("extra_text_source");
			mainTextWidth = savedInstanceState.getInt("extra_main_text_width");
			isArabic = savedInstanceState.getBoolean("extra_is_arabic");
			bookTitle = savedInstanceState.getString("extra_book_title");
			showBorder = savedInstanceState.getBoolean("extra_show_boarder");
			if (colors == null) {
				colors = ReaderColors.LIGHT;
			}
			paint.setColor(colors.getBackgroundColor());
			paint.setStyle(Paint.Style.FILL);

			// Restore highlights/marks
			Serializable tmp = savedInstanceState.getSerializable("extra_highlights_array");
			// Marks were saved as an array and are copied into a fresh list here; a missing array
			// leaves the list empty rather than null.
			highlights = new LinkedList<>();
			if (tmp != null) {
				Object[] nm = (Object[]) tmp;
				for (Object o : nm) highlights.add((NotesAndMarks) o);
			}
		}

		// The view is inflated on every call, but initViews only runs while textView is unset.
		rootView = (FrameLayout) inflater.inflate(R.layout.reader_page, container, false);
		if (rootView == null) {
			return null;
		}

		// initViews sets textView, so later calls keep the existing views bound.
		if (textView == null) {
			initViews();
		}

		return rootView;
	}

	/**
	 * Binds the page views and lays out the text. Retries later while the text or the activity
	 * is not available yet.
	 */
	public final void initViews() {
		// The page may be created before its text or activity exists; it retries every 200 ms on
		// the root view until both are present.
		if (mainText == null || getActivity() == null) {
			// Retry till we have things ready.
			rootView.postDelayed(this::initViews, 200);
			return;
		}

		contextMenu = rootView.findViewById(R.id.page_context_menu);
		FrameLayout textFrame = rootView.findViewById(R.id.reader_text);
		frontMenu = rootView.findViewById(R.id.page_context_menu_front);
		backMenu = rootView.findViewById(R.id.page_context_menu_back);
		pointerFront = rootView.findViewById(R.id.page_context_menu_pointerFront);
		pointerBack = rootView.findViewById(R.id.page_context_menu_pointerBack);
		noteHolder = rootView.findViewById(R.id.page_noteHolderRelativeLayout);
		progressView = rootView.findViewById(R.id.page_progressTextView);
		timeView = rootView.findViewById(R.id.page_timeTextView);
		textView = rootView.findViewById(R.id.page_mainTextView);

		// An empty page still has its views bound but gets no styling, no layout and no touch
		// handling.
		if (mainText.equals("")) {
			return;
		}

		if (textView == null) {
			return;
		}
		if (font == null) {
			font = Font.DEFAULT;
		}
		// Arabic pages use the font's main typeface, right gravity and any-RTL text direction;
		// other pages use the font's Latin typeface, left gravity and LTR direction.
		if (isArabic) {
			textView.setTypeface(font.getTypeface());
			textView.setGravity(Gravity.RIGHT);
		} else {
			textView.setTypeface(font.getEnTypeface());
			textView.setGravity(Gravity.LEFT);
		}
		// The spacing multiplier is picked per font by lineSpacing, and the added spacing is 0.
		textView.setLineSpacing(0, font.getLineSpaceMultiplier()[lineSpacing]);
		textView.setTextDirection(isArabic ? View.TEXT_DIRECTION_ANY_RTL : View.TEXT_DIRECTION_LTR);
		textView.setTextSize(textSize);
		textView.getPaint().setAntiAlias(true);
		textView.getPaint().setLinearText(true);
		textView.getPaint().setSubpixelText(true);
		textView.setTextColor(colors.getForegroundColor());
		rootView.setBackgroundResource(colors.getBackgroundDrawable(showBorder));

		// The progress marker is hidden for sample books or when the progress setting is off; when
		// the book info cannot be read, it stays visible.
		IxtaraFileInfo info = ZipBookReader.readBookInfo(textSource);
		if (info != null) {
			if (info.isSample || !ReaderSettings.getInstance(getContext()).progressEnabled) {
				progressView.setVisibility(View.INVISIBLE);
			}
		}

		timeView.setText(timeText);
		progressView.setText(progressText);
		timeView.setTextColor(colors.getForegroundLightColor());
		progressView.setTextColor(colors.getForegroundLightColor());

		// For left-to-right text the note icons sit on the right edge; Arabic pages keep the
		// gravity from the layout resource.
		if (!isArabic) {
			((FrameLayout.LayoutParams) noteHolder.getLayoutParams()).gravity = Gravity.RIGHT;
		}

		// The magnifier is added after the inflated children, so it is drawn above the text.
		magnifier = new MagnifierView(this, getActivity());
		magnifier.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		rootView.addView(magnifier);

		// All touches on the page go through this handler; it uses handleTap and getWordBounds for
		// taps and selection.
		rootView.setOnTouchListener(new TextLongPressHandler(this, getActivity()));
		setupContextMenu();

		// Builds the page layout and the decorated text; rebuildLayout posts the result to the
		// main looper for display.
		new Thread(this::rebuildLayout).run();
	}

	/**
	 * Wires the buttons on both faces of the context menu; the colour buttons share onColorPicked,
	 * which tells them apart by view id.
	 */
	public final void setupContextMenu() {
		// Front
		rootView.findViewById(R.id.context_menu_deleteMarkButton).setOnClickListener(v -> {
			contextMenu.setVisibility(View.INVISIBLE);
			resetSelection();
		});
		rootView.findViewById(R.id.context_menu_addNoteButton).setOnClickListener(this::onAddNoteClicked);
		// Selections longer than 80 characters are not searched and a toast is shown instead. A
		// selection without a space, such as a single word, is cleared afterwards.
		rootView.findViewById(R.id.context_menu_searchButton).setOnClickListener(v -> {
			contextMenu.setVisibility(View.INVISIBLE);
			String s = textView.getSelectedText();
			if (s.length() > 80) {
				Toast.makeText(getActivity(), getString(R.string.can_not_do_search_toast), Toast.LENGTH_SHORT).show();
				return;
			}
			if (host != null) {
				host.showSearchOptions(s);
			}
			if (!s.toString().contains(" ")) resetSelection();
		});
		rootView.findViewById(R.id.context_menu_changeColorButton).setOnClickListener(this::showBackMenu);

		// Back
		rootView.findViewById(R.id.context_menu_closeColorButton).setOnClickListener(this::showFrontMenu);
		// Shares the selected text as plain text through the system chooser.
		rootView.findViewById(R.id.context_menu_shareButton).setOnClickListener(v -> {
			contextMenu.setVisibility(View.INVISIBLE);
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, textView.getSelectedText());
			startActivity(Intent.createChooser(share, null));
		});
		rootView.findViewById(R.id.context_menu_colorBlueButton).setOnClickListener(this::onColorPicked);
		rootView.findViewById(R.id.context_menu_colorGreenButton).setOnClickListener(this::onColorPicked);
		rootView.findViewById(R.id.context_menu_colorOrangeButton).setOnClickListener(this::onColorPicked);
		rootView.findViewById(R.id.context_menu_colorYellowButton).setOnClickListener(this::onColorPicked);
	}

	/**
	 * Hides the menu. A multi-word selection stays selected, but a single word without spaces is
	 * cleared.
	 */
	public final void hideContextMenu() {
		if (contextMenu != null) contextMenu.setVisibility(View.INVISIBLE);
		if (!textView.getSelectedText().toString().contains(" ")) {
			resetSelection();
		}
	}

	/**
	 * Removes every MarkSpan that overlaps the selection, both from the text and from the host's
	 * notesAndMarks. It then rebuilds pageLayout and resyncs, so the deleted marks drop out of
	 * highlights as well.
	 */
	public final void resetSelection() {
		if (textView == null || textView.getText() == null) {
			return;
		}
		int start = textView.getSelectedStart();
		int end = textView.getSelectedEnd();
		// An empty selection has nothing to remove.
		if (start == end) {
			return;
		}
		SpannableString sb = new SpannableString(textView.getText());
		MarkSpan[] spans = sb.getSpans(start, end, MarkSpan.class);
		if (spans != null) {
			for (MarkSpan span : spans) {
				sb.removeSpan(span);
				if (host != null && host.notesAndMarks != null) host.notesAndMarks.remove(span.marks);
			}
		}
		textView.setText(sb);

		// Same layout choice as rebuildLayout: the justified builder for Arabic text unless the
		// font is AREF_RUQAA, the simple builder otherwise. The last flag is true for every page
		// but the last.
		if (isArabic && !font.equals(Font.AREF_RUQAA)) {
			pageLayout = JustifiedLayoutBuilder.build(mainText, mainTextWidth,
					mainTextWidth - metrics.sidePadding, textView.getPaint(), !lastPage);
		} else {
			pageLayout = SimpleLayoutBuilder.build(mainText, mainTextWidth,
					mainTextWidth - metrics.sidePadding, textView.getPaint(), !lastPage);
		}
		syncHighlights();
	}

	/**
	 * Returns the shown text between two indices, flattened to one line. Invalid or empty ranges
	 * give an empty string.
	 */
	public final String getTextBetween(int start, int end) {
		if (textView == null || textView.getText() == null) return "";
		if (start >= end || start < 0 || end > textView.getText().length()) return "";
		String s = textView.getText().subSequence(start, end).toString();
		s = s.replace("\n", " ");
		s = s.replace("\u0640", "");// strip the Arabic tatweel character
		// Long text is cut at the first space at or after index 230, or at 240 when none follows.
		// For example, a 300-character run with no space after 230 becomes its first 240
		// characters plus " ...".
		if (s.length() > 250) {
			int index = s.indexOf(" ", 230);
			if (index == -1) index = 240;
			s = s.substring(0, index) + " ...";
		}
		return s;
	}

	/**
	 * Opens the note dialog for a mark under the selection. The last note-type span wins, and when
	 * there is none, the first span is used; with no MarkSpan there, nothing opens.
	 */
	public final void onAddNoteClicked(View view) {
		contextMenu.setVisibility(View.INVISIBLE);
		if (textView == null || textView.getText() == null) return;
		int start = textView.getSelectedStart();
		int end = textView.getSelectedEnd();
		if (start == end) return;
		SpannableString sb = new SpannableString(textView.getText());
		MarkSpan[] spans = sb.getSpans(start, end, MarkSpan.class);
		if (spans == null || spans.length <= 0) return;
		NotesAndMarks nm = spans[0].marks;
		for (MarkSpan span : spans) {
			if (span.marks.getType() == NotesAndMarks.TYPE_NOTE) {
				nm = span.marks;
			}
		}
		AddNoteDialog addNoteDialog = new AddNoteDialog(nm, new DocumentViewRef(this));
		addNoteDialog.show(requireActivity().getSupportFragmentManager(), "addNote");
	}

	/**
	 * Applies the tapped colour to the mark under the selection. The colour defaults to yellow and
	 * is changed only for the blue, green or orange buttons.
	 */
	public final void onColorPicked(View view) {
		contextMenu.setVisibility(View.INVISIBLE);
		if (textView == null || textView.getText() == null) return;
		int color = NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_INDEX;
		int id = view.getId();
		if (id == R.id.context_menu_colorBlueButton) {
			color = NotesAndMarks.HIGHLIGHT_COLOR_BLUE_INDEX;
		} else if (id == R.id.context_menu_colorGreenButton) {
			color = NotesAndMarks.HIGHLIGHT_COLOR_GREEN_INDEX;
		} else if (id == R.id.context_menu_colorOrangeButton) {
			color = NotesAndMarks.HIGHLIGHT_COLOR_ORANGE_INDEX;
		}

		int start = textView.getSelectedStart();
		int end = textView.getSelectedEnd();
		if (start == end) return;

		SpannableString sb = new SpannableString(textView.getText());
		NotesAndMarks nm = null;
		// Every overlapping span is removed. The mark kept is the first note found, or the last
		// span's mark when none of them is a note.
		MarkSpan[] spans = sb.getSpans(start, end, MarkSpan.class);
		if (spans != null) {
			for (MarkSpan span : spans) {
				if (nm == null || nm.getType() != NotesAndMarks.TYPE_NOTE) {
					nm = span.marks;
				}
				sb.removeSpan(span);
			}
		}

		// Convert indices into offsets from the beginning of chapter
		int fromOffset = offset + pageLayout.rawOffset(start);
		int toOffset = offset + pageLayout.rawOffset(end);

		nm.setFromOffset(fromOffset);
		nm.setToOffset(toOffset);
		nm.setColor(color);
		// Only plain highlights store a text excerpt, via getTextBetween; notes keep their own
		// display text.
		if (nm.getType() == NotesAndMarks.TYPE_HIGHLIGHT) {
			nm.setDisplayText(getTextBetween(start, end));
		}

		int highlightColor = 0;
		// Colour indices outside HIGHLIGHT_COLORS fall back to the yellow entry; addHighlights
		// uses the same guard.
		if (color >= 0 && color < HIGHLIGHT_COLORS.length) {
			highlightColor = HIGHLIGHT_COLORS[color];
		} else {
			highlightColor = HIGHLIGHT_COLORS[NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_INDEX];
		}
		sb.setSpan(new MarkSpan(highlightColor, nm), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(sb);
		syncHighlights();
	}

	/**
	 * Puts a MarkSpan on sb for each stored mark. Chapter offsets become page indices by
	 * subtracting offset and mapping through pageLayout, for example offset 1000 and a mark at
	 * 1020..1030 give rawOffset(20)..rawOffset(30).
	 */
	public final void addHighlights(SpannableStringBuilder sb) {
		for (NotesAndMarks nm : highlights) {
			//Offset from beginning of the chapter to offset from beginning of the page
			int st, en;
			// When justified, sb holds pageLayout.text, so indices go through justifiedOffset;
			// otherwise they go through rawOffset. Without a layout both ends are 0 and the mark
			// is skipped.
			if (justified && pageLayout != null) {
				st = pageLayout.justifiedOffset(nm.getFromOffset() - offset);
				en = pageLayout.justifiedOffset(nm.getToOffset() - offset);
			} else {
				st = pageLayout != null ? pageLayout.rawOffset(nm.getFromOffset() - offset) : 0;
				en = pageLayout != null ? pageLayout.rawOffset(nm.getToOffset() - offset) : 0;
			}

			// Marks that map to an empty, reversed or out-of-page range, such as marks on other
			// pages, get no span.
			if (en > st && st >= 0 && en < sb.length()) {
				int color = nm.getColor();
				int highlightColor = 0;
				if (color >= 0 && color < HIGHLIGHT_COLORS.length) {
					highlightColor = HIGHLIGHT_COLORS[color];
				} else {
					highlightColor = HIGHLIGHT_COLORS[NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_INDEX];
				}
				sb.setSpan(new MarkSpan(highlightColor, nm), st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			Log.i(TAG, "addHighlights: " + "\nnm.getFromOffset()= " + nm.getFromOffset() + "\nnm.getToOffset()= " + nm.getToOffset() + "\nstart= " + st + "\nend= " + en + "\nsb.length()= " + sb.length());
		}
	}

	/**
	 * Display a pulsing note marker on the word at the pending note offset
	 */
	public final void addNoteMarker(SpannableStringBuilder sb) {
		// -1 means no marker is pending.
		int pos = pendingNoteOffset;
		if (pos == -1) {
			return;
		}
		// The justified or raw mapping must match the text that rebuildLayout placed in sb.
		if (justified) {
			pos = pageLayout.justifiedOffset(pendingNoteOffset - offset);
		} else {
			pos = pageLayout.rawOffset(pendingNoteOffset - offset);
		}

		// The marker covers the word from pos to the next space or newline; when none follows, it
		// spans 4 characters. Both ends stay within the text, whose trailing whitespace is trimmed.
		pos = Math.min(pos, sb.length());
		int end = Math.min(pos + 4, sb.length());
		for (int i = pos + 1; i < sb.length(); ++i) {
			if (sb.charAt(i) == ' ' || sb.charAt(i) == '\n') {
				end = i;
				break;
			}
		}
		sb.setSpan(new PulseSpan(), pos, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Colours the word at the search hit offset with the accent colour.
	 */
	public final void highlightSearch(SpannableStringBuilder sb) {
		// The search hit offset is a chapter offset like the marks. A hit that maps outside this
		// page's text is ignored.
		int pos = justified ? pageLayout.justifiedOffset(searchResultOffset - offset)
				: pageLayout.rawOffset(searchResultOffset - offset);
		if (pos < 0 || pos >= sb.length()) {
			return;
		}
		// The colouring runs from the hit to the next space or newline, or to the end of the text
		// when neither follows.
		int end = sb.length();
		for (int i = pos + 1; i < sb.length(); ++i) {
			if (sb.charAt(i) == ' ' || sb.charAt(i) == '\n') {
				end = i;
				break;
			}
		}
		sb.setSpan(new ForegroundColorSpan(colors.getAccentColor()), pos, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Flips back to the front face when it is hidden. The animation is built front-to-back, so its
	 * views are swapped to run the other way.
	 */
	public final void showFrontMenu(View view) {
		if (frontMenu.getVisibility() == View.GONE) {
			FlipAnimation flipAnimation = new FlipAnimation(frontMenu, backMenu);
			flipAnimation.reverse = false;
			// Flip back: swap the animated views
			View toView = flipAnimation.toView;
			flipAnimation.toView = flipAnimation.fromView;
			flipAnimation.fromView = toView;
			contextMenu.startAnimation(flipAnimation);
		}
	}

	/**
	 * Flips to the colour face only while that face is hidden.
	 */
	public final void showBackMenu(View view) {
		if (backMenu.getVisibility() == View.GONE) {
			FlipAnimation flipAnimation = new FlipAnimation(frontMenu, backMenu);
			contextMenu.startAnimation(flipAnimation);
		}
	}

	/**
	 * Must run on the main thread, since it sets the view text; rebuildLayout posts it there.
	 */
	public final void showText(SpannableStringBuilder t) {
		textView.setText(t);
		try {
			if (highlights != null && highlights.size() > 0) addNoteIcons();
			// Only the first PulseSpan is animated; addNoteMarker adds at most one per build.
			PulseSpan[] spans = t.getSpans(0, t.length(), PulseSpan.class);
			if (spans.length != 0) {
				pulseSpan(t, spans[0]);
			}
		} catch (Exception ex) {
			// Decorations are optional; the text itself is already shown
		}
	}

	/**
	 * Pulses the background color of the note marker span a few times.
	 */
	public final void pulseSpan(SpannableStringBuilder t, PulseSpan ps) {
		// Animates the span's background between two ARGB values with ArgbEvaluator. It runs 700
		// ms per pass, repeats 3 times in reverse mode (4 passes in all) and resets the text on
		// each frame so the change is drawn.
		BackgroundColorProperty property = new BackgroundColorProperty();
		highlightAnimator = ObjectAnimator.ofInt(ps, property, 0xC0FF0042, 0x30FF0042);
		highlightAnimator.setEvaluator(new ArgbEvaluator());
		highlightAnimator.addUpdateListener(animator -> textView.setText(t));
		highlightAnimator.setDuration(700);
		highlightAnimator.setRepeatCount(3);
		highlightAnimator.setRepeatMode(ValueAnimator.REVERSE);
		highlightAnimator.start();
	}

	/**
	 * Image can occupy only one screen, so be careful.
	 */
	public final void loadImageSpans(SpannableStringBuilder sb) {
		ImageSpan[] spans = sb.getSpans(0, sb.length(), ImageSpan.class);
		// A page holding nothing but one image shows it centered at full width
		boolean onlyImage = sb.toString().trim().length() == 1 && spans.length == 1;
		if (spans != null) {
			for (ImageSpan span : spans) {
				Drawable drawable = span.getDrawable();
				if (drawable == null) {
					sb.removeSpan(span);
				} else {
					Rect r = drawable.getBounds();
					int st = sb.getSpanStart(span);
					int en = sb.getSpanEnd(span);
					int w = r.width(), h = r.height();
					// Center only image
					if (onlyImage) {
						// A lone image is scaled to mainTextWidth, keeping its aspect ratio:
						// 500x250 with a width of 1000 becomes 1000x500.
						h = (int) ((float) h / w * mainTextWidth);
						w = mainTextWidth;
						textView.setGravity(Gravity.CENTER);
					}

					// Resize if it's still taller than a single screen.
					DisplayMetrics metrics = new DisplayMetrics();
					if (isAdded()) {
						requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
					}
					// Usable height is the screen height minus the top and bottom chrome, the text
					// origin and 40 dp. When the fragment is not added, the metrics stay zero, so
					// the height goes negative.
					int height = metrics.heightPixels
							- (this.metrics.topChrome + this.metrics.bottomChrome + this.metrics.originY + (int) (metrics.density * 40));
					// Taller images are scaled down uniformly to that height; both sides are then
					// kept at 1 px or more.
					if (h > height) {
						float scale = height / (float) h;
						h = (int) Math.floor(scale * h);
						w = (int) Math.floor(scale * w);
					}
					if (h < 1) {
						h = 1;
					}
					if (w < 1) {
						w = 1;
					}

					String source = span.getSource();
					BitmapDrawable img = null;
					if (getActivity() != null && getActivity().getResources() != null) {
						String zipPath = textSource;
						// A leading "/", "./" or "../" is stripped once each, in that order,
						// because zip entry names are looked up without such prefixes.
						if (source.startsWith("/")) {
							source = source.substring(1);
						}
						if (source.startsWith("./")) {
							source = source.substring(2);
						}
						if (source.startsWith("../")) {
							source = source.substring(3);
						}

						Bitmap bitmap = null;
						File file = new File(zipPath);
						if (file.exists()) {
							try (ZipFile zip = new ZipFile(file)) {
								ZipEntry entry = zip.getEntry(source);
								// The exact name is tried first; otherwise the first entry whose
								// name matches ignoring case is used.
								if (entry == null) {
									// Fall back to a case-insensitive lookup
									Enumeration<? extends ZipEntry> entries = zip.entries();
									while (entries.hasMoreElements()) {
										ZipEntry candidate = entries.nextElement();
										Log.i("TextResourcesSolver", "findBookImage: zipEntryName = " + candidate.getName()
												+ " --------  source= " + source);
										if (candidate.getName().equalsIgnoreCase(source)) {
											entry = candidate;
											break;
										}
									}
								}
								if (entry != null) {
									InputStream input = zip.getInputStream(entry);
									BitmapFactory.Options opts = new BitmapFactory.Options();
									// The first pass reads only the image bounds; the entry is
									// reopened for the real decode because the first stream has
									// been consumed.
									opts.inJustDecodeBounds = true;
									BitmapFactory.decodeStream(input, null, opts);
									input.close();
									InputStream imageInput = zip.getInputStream(entry);
									int outHeight = opts.outHeight;
									int outWidth = opts.outWidth;

									// Calculate insample size
									int sampleSize = 1;
									// The sample size doubles while a third of both the height and
									// the width, divided by it, still exceed the target. For
									// example, 3000x2000 aimed at 600x400 gives thirds of 1000 and
									// 666: size 1 passes, size 2 stops it, so it decodes at about
									// 1500x1000.
									if (outHeight > h || outWidth > w) {
										int thirdHeight = outHeight / 3;
										int thirdWidth = outWidth / 3;
										while (thirdHeight / sampleSize > h && thirdWidth / sampleSize > w) {
											sampleSize *= 2;
										}
									}
									// Decode and decompress image
									opts.inSampleSize = sampleSize;
									opts.inJustDecodeBounds = false;
									// RGB_565 with dithering halves the memory per pixel compared
									// with ARGB_8888.
									opts.inPreferredConfig = Bitmap.Config.RGB_565;
									opts.inDither = true;
									Bitmap decoded = BitmapFactory.decodeStream(imageInput, null, opts);
									imageInput.close();
									bitmap = decoded;
								}
							} catch (Exception ex) {
								Log.e("TextResourcesSolver", "error while opening image " + source + " from file " + zipPath, ex);
								bitmap = null;
							}
						}

						if (bitmap != null) {
							// Each bitmap in between is recycled once a new one replaces it, so
							// only the final output bitmap is kept.
							Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
							if (scaled != bitmap) {
								bitmap.recycle();
							}
							if (scaled != null) {
								Bitmap output;
								if (scaled.getConfig() == null) {
									output = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
								} else {
									output = Bitmap.createBitmap(w, h, scaled.getConfig());
								}
								// The image is drawn over white into a bitmap of the exact target
								// size, so transparent areas show white.
								output.eraseColor(Color.WHITE);
								new Canvas(output).drawBitmap(scaled, 0, 0, null);
								if (scaled != output) {
									scaled.recycle();
								}
								BitmapDrawable bitmapDrawable = new BitmapDrawable(getActivity().getResources(), output);
								// Bounds are set to the intrinsic size, so the span reserves
								// exactly the scaled size.
								bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(),
										bitmapDrawable.getIntrinsicHeight());
								img = bitmapDrawable;
							}
						}
					}

					// Re-load span
					sb.removeSpan(span);
					if (img != null) {
						sb.setSpan(new ImageSpan(img, Objects.requireNonNull(span.getSource())),
								st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
	}

	/**
	 * Rebuild text layout and re-render highlights.
	 */
	public final void rebuildLayout() {
		// Chooses the builder exactly as resetSelection does. This choice depends on the script
		// and font, while justified decides which text is shown.
		if (isArabic && !font.equals(Font.AREF_RUQAA)) {
			pageLayout = JustifiedLayoutBuilder.build(mainText, mainTextWidth, mainTextWidth - metrics.sidePadding,
					textView.getPaint(), !lastPage);
		} else {
			pageLayout = SimpleLayoutBuilder.build(mainText, mainTextWidth, mainTextWidth - metrics.sidePadding,
					textView.getPaint(), !lastPage);
		}

		// Justified pages show the builder's text, and others show a copy of mainText; all the
		// index mappings below must match this choice.
		SpannableStringBuilder sb = justified ? pageLayout.text : new SpannableStringBuilder(mainText);
		// Trailing whitespace is trimmed so marks and markers cannot land past the last visible
		// character.
		while (sb.length() != 0 && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
			sb.replace(sb.length() - 1, sb.length(), "");
		}

		// Indices of the highlights are offsets from the beginning of chapter
		if (highlights != null && highlights.size() > 0) addHighlights(sb);
		if (pendingNoteOffset != -1) addNoteMarker(sb);
		if (searchResultOffset != -1) highlightSearch(sb);

		loadImageSpans(sb);

		// Set text on the main thread
		new Handler(Looper.getMainLooper()).post(() -> showText(sb));
	}

	/**
	 * Marks the current selection range with a selection span.
	 */
	public final void applySelectionHighlight(NotesAndMarks mark) {
		// Sorts the selection ends, so dragging backwards gives the same range.
		int start, end;
		if (selectionStart < selectionEnd) {
			start = selectionStart;
			end = selectionEnd;
		} else {
			start = selectionEnd;
			end = selectionStart;
		}
		textView.setSelection(selectionStart, selectionEnd);
		// -1 marks an unset selection.
		if (start == -1) return;
		if (start >= end) return;
		if (textView.getText() == null) return;

		SpannableString sb = new SpannableString(textView.getText());
		// The end is clamped to the last index, so a selection reaching the end of the text leaves
		// out its last character.
		if (end >= sb.length()) end = sb.length() - 1;

		// Existing NoteSpans in the range are replaced. When no mark is passed in, the first
		// replaced span's mark is reused.
		NoteSpan[] spans = sb.getSpans(start, end, NoteSpan.class);
		if (spans != null) {
			for (NoteSpan span : spans) {
				if (mark == null) {
					mark = span.marks;
				}
				sb.removeSpan(span);
			}
		}
		NoteSpan selectionSpan = new NoteSpan(HIGHLIGHT_COLORS[NotesAndMarks.HIGHLIGHT_COLOR_BLUE_INDEX], mark);
		sb.setSpan(selectionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		try {
			textView.setText(sb);
		} catch (Exception ex) {
			selectionStart = 0;
			selectionEnd = 0;
			selectionAnchor = 0;
			selectionOffset = 0;
			textView.setSelection(selectionStart, selectionEnd);
			return;
		}
		// The drawing cache is rebuilt and the view redrawn so the new span shows at once.
		textView.buildDrawingCache();
		textView.invalidate();
	}

	/**
	 * Handles a tap in page coordinates. A hit on a mark selects it and toggles the context menu;
	 * otherwise a long press stops there. A hit on a link opens it, and any other tap toggles the
	 * context menu or the reader chrome. Without a host, nothing happens.
	 */
	public static void handleTap(ReaderPageFragment page, int x, int y, boolean longPress) {
		if (page.host == null) {
			return;
		}
		ReaderTextView textView = page.textView;
		PageMetrics metrics = page.metrics;
		if (textView.getText() != null && textView.getText() instanceof Spanned) {
			Spanned spanned = (Spanned) textView.getText();
			int st, en;
			Layout l = textView.getLayout();
			if (l != null) {
				// Touch coordinates are made relative to the text origin before they are compared
				// with Layout positions.
				int lx = x - metrics.originX;
				int ly = y - metrics.originY;
				int startLine = l.getLineForVertical(ly);
				int[] span = null;

				// First check markers
				for (MarkSpan hl : spanned.getSpans(0, spanned.length(), MarkSpan.class)) {
					if (hl.marks == null) continue;
					st = spanned.getSpanStart(hl);
					en = spanned.getSpanEnd(hl);
					int s_line = l.getLineForOffset(st), e_line = l.getLineForOffset(en);
					// Check that our horizontal position is between the start/end
					if (s_line <= startLine && startLine <= e_line) {
						// For Arabic text the start of a range lies to the right of its end, so
						// the horizontal tests are mirrored: lx <= s && lx >= e instead of lx >= s
						// && lx <= e.
						float s = l.getPrimaryHorizontal(st), e = l.getPrimaryHorizontal(en);
						// The character under the tap is kept as span[2], so the menu pointer can
						// be aimed at it.
						int offset = l.getOffsetForHorizontal(startLine, lx);
						if (s_line == e_line) { // Highlight on a single line
							if (page.isArabic) {
								if (lx <= s && lx >= e) {
									span = new int[]{st, en, offset};
									break;
								}
							} else {
								if (lx >= s && lx <= e) {
									span = new int[]{st, en, offset};
									break;
								}
							}
						} else {
							// First line: from start of selection till end of line
							if (startLine == s_line) {
								if (page.isArabic) {
									if (lx <= s) {
										span = new int[]{st, en, offset};
										break;
									}
								} else {
									if (lx >= s) {
										span = new int[]{st, en, offset};
										break;
									}
								}
							} else if (startLine == e_line) { // Last line
								if (page.isArabic) {
									if (lx >= e) {
										span = new int[]{st, en, offset};
										break;
									}
								} else {
									if (lx <= e) {
										span = new int[]{st, en, offset};
										break;
									}
								}
							} else {
								// A tap on a middle line of a multi-line mark always hits it,
								// since the mark covers that whole line.
								span = new int[]{st, en, offset};
								break;
							}
						}
					}
				}

				if (span != null) {
					textView.setSelection(span[0], span[1]);
					int offset = span[2];
					// Tapping a mark while the menu is open closes it instead of moving it.
					if (page.contextMenu.getVisibility() == View.VISIBLE) {
						page.hideContextMenu();
					} else {
						page.contextMenu.setVisibility(View.VISIBLE);
						int line = l.getLineForOffset(offset);
						// The menu's left edge is aimed so the pointer centre lies over the tapped
						// character, then clamped between 0 and the root width minus the pointer
						// width. Its top sits one pointer height above the line.
						int anchor = (int) (l.getPrimaryHorizontal(offset) + metrics.originX - (float) (metrics.pointerWidth / 2));
						int lc = anchor;
						int lt = l.getLineTop(line) + metrics.originY - metrics.pointerHeight;
						if (lc < 0) {
							lc = 0;
						}
						if (lc > page.rootView.getWidth() - metrics.pointerWidth) {
							lc = page.rootView.getWidth() - metrics.pointerWidth;
						}

						boolean isTappingWord = false;
						String selected = textView.getSelectedText().toString().trim();
						if (!page.isArabic) {
							if (!selected.isEmpty() && !selected.contains(" ")) isTappingWord = true;
						}
						// A menu that would go above the top is set to 0 for a single-word tap on
						// non-Arabic text; otherwise its negative top is halved.
						if (lt < 0) {
							if (isTappingWord) {
								lt = 0;
							} else {
								lt = lt / 2;
							}
						}
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.contextMenu.getLayoutParams();
						lp.setMargins(lc, lt, 0, 0);
						page.contextMenu.setLayoutParams(lp);

						page.frontMenu.setVisibility(View.VISIBLE);
						page.backMenu.setVisibility(View.GONE);
						LinearLayout.LayoutParams pointerLP = (LinearLayout.LayoutParams)
								page.pointerBack.getLayoutParams();
						assert pointerLP != null;
						// When clamping moved the menu, the pointer shifts by the same amount the
						// other way. For example, an anchor of -20 clamped to 0 moves the pointer
						// 20 px left of centre, so it still points at the tap.
						int pointerLeft = (page.contextMenu.getWidth() / 2) - (page.pointerBack.getWidth() / 2)
								- (lc - anchor);
						pointerLP.leftMargin = pointerLeft;
						page.pointerBack.setLayoutParams(pointerLP);
						page.pointerFront.setLayoutParams(pointerLP);
					}

					// A mark tap also hides the reader chrome.
					if (page.host.readerChrome != null) {
						page.host.readerChrome.hide();
					}
					return;
				} else if (longPress) {
					return;
				}

				startLine = l.getLineForVertical(ly);
				String uri = null;
				int slop = metrics.touchSlop;
				// Links are hit-tested with touchSlop on both sides of the tap, so near misses
				// still count.
				int left = lx - slop, right = lx + slop;
				for (URLSpan url : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
					if (url.getURL() == null) continue;
					st = spanned.getSpanStart(url);
					en = spanned.getSpanEnd(url);
					int s_line = l.getLineForOffset(st), e_line = l.getLineForOffset(en);
					// Check that our horizontal position is between the start/end
					if (s_line <= startLine && startLine <= e_line) {
						float s = l.getPrimaryHorizontal(st), e = l.getPrimaryHorizontal(en);
						if (s_line == e_line) { // Url on a single line
							// On a single line, the link hits when the slop window overlaps its
							// span in either direction, so no RTL case is needed.
							if (left <= Math.max(s, e) && right >= Math.min(s, e)) {
								uri = url.getURL();
								break;
							}
						} else {
							// First line: from start of selection till end of line
							if (startLine == s_line) {
								if (page.isArabic ? left <= s : right >= s) {
									uri = url.getURL();
									break;
								}
							} else if (startLine == e_line) { // Last line
								if (page.isArabic ? right >= e : left <= e) {
									uri = url.getURL();
									break;
								}
							} else {
								// Middle line: whole line
								uri = url.getURL();
								break;
							}
						}
					}
				}
				if (uri != null && uri.length() != 0) {
					// Only http(s) and mailto links leave the app; every other link is treated as
					// an anchor inside the book.
					if (page.getContext() != null && (uri.startsWith("http") || uri.startsWith("mailto"))) {
						page.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
						return;
					}

					// Internal link: resolve the anchor to a page
					ReaderFragment target = page.host;
					int currentOffset = page.offset;
					int currentPage = -1;
					ReaderPagerAdapter adapter = target.pagerAdapter;
					if (adapter.book != null) {
						// A bare "#anchor" gets a chapter-derived prefix. The loop starts at toc
						// index 1 and stops at the first entry whose start offset is past this
						// page, or at toc.length. For example, toc starts of 0, 500 and 1200 and a
						// page at 700 give chapter 2.
						if (uri.startsWith("#")) {
							StringBuilder sb = new StringBuilder();
							int chapter = 1;
							for (; chapter < adapter.book.toc.length; chapter++) {
								if (currentOffset < adapter.book.toc[chapter].startOffset) {
									break;
								}
							}
							sb.append(ZipBookReader.chapterFileName(chapter).substring(5));
							uri = sb.append(uri).toString();
						}

						// locations maps link targets to book offsets; missing or -1 targets leave
						// currentPage at -1 and the tap is ignored.
						Integer offset = adapter.book.locations.get(uri);
						if (offset != null && offset != -1) {
							currentPage = adapter.pageIndexForOffset(offset);
						}
					}

					if (currentPage == -1) {
						return;
					}
					// Jumps to the start of the target page, with pendingRefresh set on the host
					// before the move.
					target.pendingRefresh = true;
					target.goToOffset(target.pagerAdapter.pageStartOffset(currentPage), true);
				} else { // Context menu is not showing when:
					if (page.contextMenu.getVisibility() == View.VISIBLE) {
						page.hideContextMenu();
					} else {
						// With no link and no open menu, the tap toggles the reader chrome.
						// Showing it brings back the action bar and its view, cancels the pending
						// auto-hide, notifies the listener and clears window flags.
						ReaderChrome autoHide = page.host.readerChrome;
						if (autoHide != null) {
							if (autoHide.visible) { // Hide the action bar/navigation
								autoHide.hide();
							} else { // Show action bar/navigation
								autoHide.actionBar.show();
								autoHide.view.setVisibility(View.VISIBLE);
								autoHide.handler.removeCallbacks(autoHide.hideTask);
								ChromeVisibilityListener listener = autoHide.listener;
								if (listener != null) {
									listener.onVisibilityChanged(true);
								} else {
									Log.e("c", "show: mListener null");
								}
								autoHide.activity.getWindow().setFlags(0, 768);
								autoHide.visible = true;
							}
						}
					}
				}
			}
		} else {
			// Same chrome toggle as above, used when the text view holds no spanned text.
			ReaderChrome autoHide = page.host.readerChrome;
			if (autoHide != null) {
				if (autoHide.visible) {
					autoHide.hide();
				} else {
					autoHide.actionBar.show();
					autoHide.view.setVisibility(View.VISIBLE);
					autoHide.handler.removeCallbacks(autoHide.hideTask);
					ChromeVisibilityListener listener = autoHide.listener;
					if (listener != null) {
						listener.onVisibilityChanged(true);
					} else {
						Log.e("c", "show: mListener null");
					}
					autoHide.activity.getWindow().setFlags(0, 768);
					autoHide.visible = true;
				}
			}
		}
	}

	/**
	 * Finds the word under the given point. Falls back to the last word of a previous line
	 * when the line under the point has no words.
	 */
	public final int[] getWordBounds(int x, int y) {
		Layout l = textView.getLayout();
		CharSequence s = textView.getText();
		// Returns null until the layout, the text and the word table all exist.
		if (l == null || s == null || pageLayout.wordRanges == null) return null;
		final int ly = y - metrics.originY;
		final int lx = x - metrics.originX;
		int startLine = l.getLineForVertical(ly);
		boolean searchingBack = false;

		int[] ranges;
		do {
			if (startLine < pageLayout.wordRanges.length &&
					(ranges = pageLayout.wordRanges[startLine]).length != 0) {
				int offs = l.getLineStart(startLine);
				// Once a line above has been chosen, its last word is returned.
				if (searchingBack) {
					return new int[]{offs + ranges[ranges.length - 1] + 1, l.getLineEnd(startLine) - 1};
				}
				int rx = l.getOffsetForHorizontal(startLine, lx) - offs;
				for (int i = 0; i < ranges.length; i++) {
					if (rx < ranges[i]) {
						if (i == 0) {
							return new int[]{offs, offs + ranges[i]};
						} else {
							return new int[]{offs + ranges[i - 1] + 1, offs + ranges[i]};
						}
					}
				}
				return new int[]{offs + ranges[ranges.length - 1] + 1, l.getLineEnd(startLine) - 1};
			}
			// A line with no separators but more than one character is returned whole.
			if (startLine < pageLayout.wordRanges.length &&
					pageLayout.wordRanges[startLine].length == 0) {
				int offs = l.getLineStart(startLine), offe = l.getLineEnd(startLine) - 1;
				if (offs != offe) {
					return new int[]{offs, offe};
				}
			}
			// Otherwise the search moves up a line and returns that line's last word; it returns
			// null when it runs past the first line.
			searchingBack = true;
		} while (--startLine >= 0);
		return null;
	}

	/**
	 * Writes the keys that onCreateView reads back.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("extra_main_text", mainText);
		outState.putInt("extra_offset", offset);
		outState.putInt("extra_position", position);
		outState.putBoolean("extra_last_page", lastPage);
		outState.putString("extra_progress_text", progressText);
		outState.putCharSequence("extra_time_text", timeText);
		outState.putInt("extra_text_size", textSize);
		outState.putInt("extra_line_spacing", lineSpacing);
		outState.putBoolean("extra_justification", justified);
		outState.putSerializable("extra_reader_colors", colors);
		outState.putString("extra_text_source", textSource);
		FragmentActivity activity = getActivity();
		if (FontManager.instance == null) {
			FontManager.instance = new FontManager(activity);
		}
		FontManager fontManager = FontManager.instance;
		String fontName = "";
		// Saves the key whose value is the current font object, compared by identity; when none
		// matches, the last key seen is saved.
		for (Object item : fontManager.fonts.entrySet()) {
			Map.Entry entry = (Map.Entry) item;
			String key = (String) entry.getKey();
			if (entry.getValue() == font) {
				fontName = (String) entry.getKey();
				break;
			}
			fontName = key;
		}
		outState.putString("extra_font_name", fontName);
		outState.putInt("extra_main_text_width", mainTextWidth);
		outState.putBoolean("extra_is_arabic", isArabic);
		outState.putString("extra_book_title", bookTitle);
		outState.putBoolean("extra_show_boarder", showBorder);

		if (highlights != null) {
			// Marks are saved as an array of NotesAndMarks and restored into a new list.
			outState.putSerializable("extra_highlights_array", highlights.toArray(new NotesAndMarks[highlights.size()]));
		}
	}

	/**
	 * Syncs highlights array with marks in the text and forwards them to the host.
	 */
	public final void syncHighlights() {
		if (textView == null || textView.getText() == null) return;
		SpannableString sb = new SpannableString(textView.getText());
		MarkSpan[] spans = sb.getSpans(0, textView.getText().length(), MarkSpan.class);
		if (spans == null) return;
		ArrayList<NotesAndMarks> list = new ArrayList<>(spans.length);
		for (MarkSpan span : spans) {
			if (span.marks != null) list.add(span.marks);
		}
		for (NotesAndMarks nm : highlights) {
			if (nm.getType() == NotesAndMarks.TYPE_BOOKMARK) {
				list.add(nm);
				break;
			}
		}
		highlights.clear();
		highlights.addAll(list);
		ReaderFragment target = host;
		if (target != null) {
			mainText.length();
			// The host hears of a page left without marks too.
			if (!list.isEmpty() || target.notesAndMarks != null) {
				if (target.notesAndMarks == null) {
					target.notesAndMarks = new ArrayList<>();
				}
				for (int i = 0; i < list.size(); i++) {
					// Marks are merged into the host's list without duplicates, as judged by
					// equals; resetSelection takes deleted marks out of it.
					if (!target.notesAndMarks.contains(list.get(i))) {
						target.notesAndMarks.add(list.get(i));
					}
				}
				ReaderListener listener = target.readerListener;
				if (listener != null) {
					listener.onSyncNotesAndMarks(target.notesAndMarks);
				}
			}
		}
		addNoteIcons();
	}

	/**
	 * Draws note icons over ranges in the text.
	 */
	public final void addNoteIcons() {
		if (textView == null || textView.getText() == null || textView.getLayout() == null) return;
		Layout l = textView.getLayout();
		noteHolder.removeAllViews();

		int width = metrics.noteIconWidth;
		int height = metrics.noteIconHeight;
		CharSequence text = textView.getText();
		if (!(text instanceof Spanned)) {
			return;
		}
		Spanned sb = (Spanned) text;
		for (MarkSpan span : sb.getSpans(0, sb.length(), MarkSpan.class)) {
			if (span.marks == null || span.marks.getType() != NotesAndMarks.TYPE_NOTE) continue;
			int start = sb.getSpanStart(span);
			int line = l.getLineForOffset(start);
			int ly = l.getLineTop(line) + metrics.originY;

			View img = new View(getActivity());
			img.setBackgroundResource(R.drawable.ab_notes);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.topMargin = ly;
			img.setLayoutParams(lp);
			img.setTag(span.marks);
			// Each icon carries its mark as a tag, which onNoteIconClick reads back.
			img.setOnClickListener(this::onNoteIconClick);
			noteHolder.addView(img);
		}

		// Add icon for saved state
		width = metrics.savedIconWidth;
		height = metrics.savedIconHeight;
		for (NotesAndMarks nm : highlights) {
			if (nm.getType() != NotesAndMarks.TYPE_BOOKMARK) continue;
			View img = new View(getActivity());
			img.setBackgroundResource(R.drawable.ic_saved);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			img.setLayoutParams(lp);
			noteHolder.addView(img);
			break;
		}
	}

	/**
	 * Opens the note dialog for the mark stored on the tapped icon.
	 */
	public final void onNoteIconClick(View v) {
		NotesAndMarks nm = (NotesAndMarks) v.getTag();
		AddNoteDialog addNoteDialog = new AddNoteDialog(nm, new DocumentViewRef(this));
		addNoteDialog.show(requireActivity().getSupportFragmentManager(), "addNote");
	}

}
