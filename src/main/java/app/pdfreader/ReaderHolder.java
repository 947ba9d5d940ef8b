package app.pdfreader;

/**
 * Holds a reference to the reader fragment only.
 */
public final class ReaderHolder {

    public final ReaderFragment reader;
    // The name other callers use for the same fragment.
    public final ReaderFragment fragment;

    public ReaderHolder(ReaderFragment reader) {
        this.reader = reader;
        this.fragment = reader;
    }
}
