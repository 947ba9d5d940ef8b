/*
 * Turns text and a JSON array of style runs, each [start, end, type, optional value], into a
 * SpannableStringBuilder. Type 104 runs become ImageSpans sized from the picture's dimensions in
 * the book's zip archive. All other runs go through toSpan, which clones a SpanTemplate by type,
 * or builds one for color, URL and size codes, and asks it for a new span. Last, paragraph styles
 * are re-checked: empty ones are dropped, and those whose trimmed range lies on paragraph
 * boundaries are re-set as SPAN_PARAGRAPH.
 */
package app.spans;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.ParagraphStyle;
import android.util.Log;

import app.pagination.PageLayoutConfig;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;

public abstract class SpanBuilder {
    /**
     * A run type below 13 is an index into this array, so reordering or inserting entries changes
     * what every stored type means: 0 is bold, 12 the default typeface.
     */
    public static final SpanTemplate[] SPAN_TEMPLATES =
            {
                    new BoldSpanTemplate(),
                    new ItalicSpanTemplate(),
                    new LargeTextSpanTemplate(),
                    new SmallTextSpanTemplate(),
                    new QuoteSpanTemplate(),
                    new MonospaceSpanTemplate(),
                    new UnderlineSpanTemplate(),
                    new SuperscriptSpanTemplate(),
                    new SubscriptSpanTemplate(),
                    new IndentSpanTemplate(),
                    new OppositeAlignSpanTemplate(),
                    new CenterAlignSpanTemplate(),
                    new DefaultTypefaceSpanTemplate(),
            };

    public static final String TAG = SpanBuilder.class.getSimpleName();
    /**
     * Lowercase color names mapped to opaque ARGB values, filled by the static block and read by
     * toSpan.
     */
    public static final HashMap<String, Integer> COLOR_NAMES;

    /**
     * Malformed runs are skipped and an unreadable list gives text with no spans. toSpan's
     * exceptions are not caught here, though, so a negative type or a non-numeric type 102 value
     * throws out of this method. A null config leaves every image as the bare placeholder.
     */
    public static SpannableStringBuilder buildSpannable(String text, String styleRuns, PageLayoutConfig config) {

        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        StyleRun[] runs;

        try {
            JSONArray runsJson = new JSONArray(styleRuns);

            runs = new StyleRun[runsJson.length()];

            for (int i = 0; i < runs.length; i++) {
                try {
                    JSONArray arrayJson = runsJson.getJSONArray(i);
                    // start, end and type are required; without a fourth element value stays
                    // empty, never null, which type 102 parsing depends on.
                    runs[i] = new StyleRun();
                    runs[i].start = arrayJson.getInt(0);
                    runs[i].end = arrayJson.getInt(1);
                    runs[i].type = arrayJson.getInt(2);
                    runs[i].value = "";
                    if (arrayJson.length() >= 4) {
                        runs[i].value = arrayJson.getString(3);
                    }
                } catch (Exception e) {
                    // skip malformed run
                    runs[i] = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error reading " + styleRuns, e);
            runs = new StyleRun[0];
        }


        for (StyleRun run : runs) {
            if (run == null) {
                continue;
            }
            // Image runs are handled here only; toSpan has no case for 104.
            if (run.type == 104) {
                // image run
                Drawable d = null;

                int start = run.start;
                int end = run.end;
                String value = run.value;

                if (config != null) {
                    // the system's alert_dark_frame drawable stands for the image
                    d = config.activity.getResources().getDrawable(android.R.drawable.alert_dark_frame);
                    assert d != null;
                    // strip leading "/", "./" and "../" from the image path
                    String source = value;
                    if (source.startsWith("/")) {
                        source = source.substring(1);
                    }
                    if (source.startsWith("./")) {
                        source = source.substring(2);
                    }
                    // Each prefix goes at most once, in this order: "/../img/a.png" becomes
                    // "img/a.png", but "../../a.png" keeps one "../".
                    if (source.startsWith("../")) {
                        source = source.substring(3);
                    }
                    // Only the image's size is read; the drawable shown stays alert_dark_frame,
                    // stretched to that size by setBounds.
                    BitmapFactory.Options imageOptions = findBookImage(
                            config.bookPath,
                            source
                    );
                    // A missing book, missing entry or read error gives null and the fallback
                    // placeholder below.
                    if (imageOptions == null) {
                        d = null;
                    } else {
                        // scale the image by screen density and fit it into the page
                        int dWidth = (int) (imageOptions.outWidth * config.density);
                        int dHeight = (int) (imageOptions.outHeight * config.density);
                        int maxWidth = config.width;
                        int maxHeight = config.height;
                        // Images within config.width by config.height keep their density-scaled
                        // size. Example: 500x1000 at density 2 is 1000x2000 in a 1000x800 box;
                        // width-fitted height 2000 exceeds 800, so scale 0.4 gives 400x800. By
                        // contrast, 1000x500 at density 2 is fitted to 1000x500.
                        if (dWidth >= maxWidth || dHeight >= maxHeight) {
                            float scale;
                            int maxScaleHeight = (int) (dHeight * (maxWidth / (float) dWidth));
                            if (maxScaleHeight > maxHeight) {
                                // width is bound to the shorter height
                                scale = maxHeight / (float) maxScaleHeight;
                                dWidth = (int) (maxWidth * scale);
                                dHeight = maxHeight;
                            } else {
                                // height is bound to shorter width
                                dWidth = maxWidth;
                                dHeight = maxScaleHeight;
                            }
                        }
                        d.setBounds(0, 0, dWidth, dHeight);
                    }
                }
                // Reached with no config or an unreadable image; the placeholder then keeps its
                // intrinsic size.
                if (d == null) {
                    // fall back to the system placeholder drawable
                    d = Resources.getSystem().getDrawable(android.R.drawable.alert_dark_frame);
                    if (d != null) {
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    }
                }

                // The span keeps the unstripped path as its source string.
                spannable.setSpan(
                        new ImageSpan(d, value),
                        start,
                        end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // continue to next run
                continue;
            }

            Object span = toSpan(run.value, run.type);

            // null means no span: types 13 to 99, types above 102, or a type 102 value out of
            // range.
            if (span != null) {
                spannable.setSpan(span, run.start, run.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }


        // trim trailing blank lines from paragraph styles, drop styles
        // that end up empty and mark styles starting at a paragraph's
        // start and ending at a line break or at the end of the text
        // as paragraph spans
        for (Object pStyleObj : spannable.getSpans(
                0,
                spannable.length(),
                ParagraphStyle.class)) {
            int pStart = spannable.getSpanStart(pStyleObj);
            int pStop = spannable.getSpanEnd(pStyleObj);
            // Pull the end back while two newlines precede it, leaving one: "Para\n\n\n" spanning
            // 0 to 7 ends at 5, as "Para\n".
            while (pStop - 2 >= 0 &&
                    spannable.charAt(pStop - 1) == '\n' &&
                    spannable.charAt(pStop - 2) == '\n') {
                --pStop;
            }
            // Only spans on paragraph boundaries get the trimmed end, re-set as SPAN_PARAGRAPH,
            // which SpannableStringBuilder rejects off a boundary; others keep their first range.
            if (pStop <= pStart) {
                spannable.removeSpan(pStyleObj);
            } else if ((pStart == 0 || spannable.charAt(pStart - 1) == '\n') &&
                    (pStop == spannable.length() || spannable.charAt(pStop - 1) == '\n')) {
                spannable.setSpan(pStyleObj, pStart, pStop, Spanned.SPAN_PARAGRAPH);
            }
        }

        return spannable;

    }

    /**
     * Maps a type to a new span or null: below 13 through SPAN_TEMPLATES, 100 color, 101 URL, 102
     * size step; negative types throw.
     */
    private static Object toSpan(String value, int type) {
        if (type < 0) {
            throw new IllegalArgumentException("Type: " + type + " is not supported");
        }
        SpanTemplate templateSpan = null;
        if (type < SPAN_TEMPLATES.length) {
            // normal case, we just return it
            templateSpan = SPAN_TEMPLATES[type].clone();
        } else {
            switch (type) {
                case 100:
                    // A known name wins, then a number; an empty value gives white and any parse
                    // error gives 0, which ColorSpanTemplate makes opaque black.
                    int color = 0;
                    try {
                        if (value != null) {
                            Integer cn = COLOR_NAMES.get(value.toLowerCase(Locale.ROOT));
                            if (cn != null) {
                                color = cn;
                            } else {
                                color = Color.WHITE;
                                String colorString = value.toString();

                                if (!colorString.isEmpty()) {
                                    int len = colorString.length();


                                    // After an optional '-', the prefix picks the base: "0x", "0X"
                                    // or "#" hex, any other leading "0" octal, else decimal.
                                    // "#ff0000" is 0xFF0000 and "010" is 8.
                                    int multiplier = 1;
                                    int i = 0;
                                    if ('-' == colorString.charAt(0)) {
                                        multiplier = -1;
                                        i++;
                                    }

                                    int radix = 0;
                                    if ('0' == colorString.charAt(i)) {
                                        // expect in octal base notation OR starting with 0x
                                        if (i == len - 1) {
                                            // A bare "0" or "-0" throws here and ends as 0.
                                            throw new NumberFormatException();
                                        }
                                        char ch = colorString.charAt(i + 1);
                                        if ('x' == ch || 'X' == ch) {
                                            radix = 16;
                                            i += 2;
                                        } else {
                                            radix = 8;
                                            i++;
                                        }
                                    } else if ('#' == colorString.charAt(i)) {
                                        // hex value
                                        radix = 16;
                                        i++;
                                    } else {
                                        // decimal value
                                        radix = 10;
                                    }

                                    // Eight hex digits above 7FFFFFFF, such as "#FF000000",
                                    // overflow parseInt and also end as 0.
                                    color = Integer.parseInt(colorString.substring(i), radix) *
                                            multiplier;
                                }

                            }
                        }
                    } catch (Exception e) {
                        color = 0;
                    }
                    templateSpan = new ColorSpanTemplate(color);
                    break;
                case 101:
                    templateSpan = new UrlSpanTemplate(value);
                    break;
                case 102:
                    // Empty means no span; a non-numeric value throws NumberFormatException; only
                    // 0 to 5 index SIZE_SCALES.
                    int multiplier = value.isEmpty() ? -1 : Integer.parseInt(value);
                    if (multiplier >= 0 && multiplier < SizeStepSpanTemplate.SIZE_SCALES.length) {
                        templateSpan = new SizeStepSpanTemplate(multiplier);
                    }
                    break;
            }
        }

        if (templateSpan != null) {
            return templateSpan.createSpan();
        }
        return null;
    }

    /**
     * Looks up the entry named source in the zip at bookPath, exact name first and then the first
     * entry equal ignoring case, and reads its bounds. Returns null for a missing file, no match
     * or any read error.
     */
    private static BitmapFactory.Options findBookImage(String bookPath, String source) {

        BitmapFactory.Options bitmapOptions = null;
        File bookFile = new File(bookPath);
        if (!bookFile.exists()) {
            // bad file do not try to read it
            return null;
        }

        // try-with-resources closes the archive on every path.
        try (ZipFile zipFile = new ZipFile(bookFile)) {
            ZipEntry zipImageEntry = zipFile.getEntry(
                    source
            );

            if (zipImageEntry == null) {
                // fall back to a case-insensitive search of the entries
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                // zipImageEntry is reset after each miss, so it ends null when no name matches.
                while (entries.hasMoreElements()) {
                    zipImageEntry = entries.nextElement();
                    Log.i("TextResourcesSolver", "findBookImage: zipEntryName = " + zipImageEntry.getName() + " --------  source= " + source);
                    if (zipImageEntry.getName().equalsIgnoreCase(source)) {
                        break;
                    }
                    zipImageEntry = null;
                }
            }

            if (zipImageEntry != null) {
                InputStream image = zipFile.getInputStream(zipImageEntry);
                bitmapOptions = new BitmapFactory.Options();
                // Fills only outWidth and outHeight; decodeStream returns no bitmap in this mode.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(image, null, bitmapOptions);
            }
        } catch (Exception e) {
            Log.e("TextResourcesSolver",
                    "error while opening image " + source
                            + " from file " + bookPath, e);
            bitmapOptions = null;
        }
        return bitmapOptions;
    }


    static {
        // Keys are lowercase because toSpan lowercases the value first; gray and grey spellings
        // share colors, and every value has full alpha.
        COLOR_NAMES = new HashMap<>();

        COLOR_NAMES.put("black", Color.BLACK);
        COLOR_NAMES.put("darkgray", Color.DKGRAY);
        COLOR_NAMES.put("gray", Color.GRAY);
        COLOR_NAMES.put("lightgray", Color.LTGRAY);
        COLOR_NAMES.put("white", Color.WHITE);
        COLOR_NAMES.put("red", Color.RED);
        COLOR_NAMES.put("green", Color.GREEN);
        COLOR_NAMES.put("blue", Color.BLUE);
        COLOR_NAMES.put("yellow", Color.YELLOW);
        COLOR_NAMES.put("cyan", Color.CYAN);
        COLOR_NAMES.put("magenta", Color.MAGENTA);
        COLOR_NAMES.put("aqua", 0xFF00FFFF);
        COLOR_NAMES.put("fuchsia", 0xFFFF00FF);
        COLOR_NAMES.put("darkgrey", Color.DKGRAY);
        COLOR_NAMES.put("grey", Color.GRAY);
        COLOR_NAMES.put("lightgrey", Color.LTGRAY);
        COLOR_NAMES.put("lime", 0xFF00FF00);
        COLOR_NAMES.put("maroon", 0xFF800000);
        COLOR_NAMES.put("navy", 0xFF000080);
        COLOR_NAMES.put("olive", 0xFF808000);
        COLOR_NAMES.put("purple", 0xFF800080);
        COLOR_NAMES.put("silver", 0xFFC0C0C0);
        COLOR_NAMES.put("teal", 0xFF008080);
    }
}
