/*
 * Serializable record of one annotation in a book. It stores the start and end offsets, one of the
 * four TYPE codes, a color, display text, and flags for deletion and for having been sent to the
 * server. The flag setters come in int and boolean forms, and the int forms count any nonzero
 * value as true. toString and hashCode cover all seven fields.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

public class NotesAndMarks implements Serializable {
    public static final int TYPE_NOTE = 0;
    public static final int TYPE_BOOKMARK = 1;
    public static final int TYPE_HIGHLIGHT = 2;
    public static final int TYPE_VIEW_PINNED = 3;

    /**
     * The index constants number the four highlight colors from 0 to 3: blue, orange, yellow,
     * green. They are separate from the color value constants of the same names below.
     */
    public static final int HIGHLIGHT_COLOR_YELLOW_INDEX = 2;
    public static final int HIGHLIGHT_COLOR_GREEN_INDEX = 3;
    public static final int HIGHLIGHT_COLOR_ORANGE_INDEX = 1;
    public static final int HIGHLIGHT_COLOR_BLUE_INDEX = 0;

    public static final int HIGHLIGHT_COLOR_YELLOW_VALUE = 0x80fdf050;
    public static final int HIGHLIGHT_COLOR_GREEN_VALUE = 0x805afd4f;
    public static final int HIGHLIGHT_COLOR_ORANGE_VALUE = 0x80ffb665;
    public static final int HIGHLIGHT_COLOR_BLUE_VALUE = 0x804f8bfd;

    private int mFromOffset;
    private int mToOffset;
    private int mType;
    private int mColor;
    private String mDisplayText;
    private boolean mIsDeleted;
    /**
     * No constructor sets this flag. It starts false until one of the setSentToServer overloads is
     * called.
     */
    private boolean mSentToServer;

    public NotesAndMarks() {
    }

    public NotesAndMarks(int fromOffset, int toOffset, int type, String displayText, int color, int isDeleted) {
        mFromOffset = fromOffset;
        mToOffset = toOffset;
        mType = type;
        mColor = color;
        mDisplayText = displayText;
        // Unlike setIsDeleted(int), which treats any nonzero as deleted, this constructor only
        // treats exactly 1 as deleted. A value of 2 gives false here but true through the setter.
        mIsDeleted = isDeleted == 1;
    }

    public int getFromOffset() {
        return mFromOffset;
    }

    public void setFromOffset(int mOffset) {
        this.mFromOffset = mOffset;
    }

    public int getToOffset() {
        return mToOffset;
    }

    public void setToOffset(int mToOffset) {
        this.mToOffset = mToOffset;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public void setDisplayText(String mDisplayText) {
        this.mDisplayText = mDisplayText;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int mColor) {
        this.mColor = mColor;
    }

    public void setIsDeleted(int mIsDeleted) {
        this.mIsDeleted = mIsDeleted != 0;
    }

    public void setIsDeleted(boolean mIsDeleted) {
        this.mIsDeleted = mIsDeleted;
    }

    public boolean isDeleted() {
        return this.mIsDeleted;
    }

    public boolean isSentToServer() {
        return mSentToServer;
    }

    public void setSentToServer(boolean syncedWithServer) {
        this.mSentToServer = syncedWithServer;
    }

    public void setSentToServer(int syncedWithServer) {
        this.mSentToServer = syncedWithServer != 0;
    }

    @Override
    public String toString() {
        return "NotesAndMarks{" +
                ", mFromOffset=" + mFromOffset +
                ", mToOffset=" + mToOffset +
                ", mType=" + mType +
                ", mColor=" + mColor +
                ", mDisplayText='" + mDisplayText + '\'' +
                ", mIsDeleted=" + mIsDeleted +
                ", mSentToServer=" + mSentToServer +
                '}';
    }

    @Override
    public int hashCode() {
        // Starts at -1, then multiplies by 31 and adds each field in declaration order, with int
        // overflow wrapping. For example, fromOffset 5 and toOffset 10 give -1*31+5 = -26, then
        // -26*31+10 = -796. Null text adds 0.
        int hashCode = -1;

        hashCode = hashCode * 31 + this.mFromOffset;
        hashCode = hashCode * 31 + this.mToOffset;
        hashCode = hashCode * 31 + this.mType;
        hashCode = hashCode * 31 + this.mColor;
        hashCode = hashCode * 31 + (mDisplayText != null ? mDisplayText.hashCode() : 0);
        hashCode = hashCode * 31 + (mIsDeleted ? 1 : 0);
        hashCode = hashCode * 31 + (mSentToServer ? 1 : 0);

        return hashCode;
    }
}
