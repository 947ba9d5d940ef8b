/*
 * Holds a final reference to a ReaderFragment and does nothing else.
 */
package app.pdfreader;

public final class ReaderHolder {

    public final ReaderFragment reader;

    public ReaderHolder(ReaderFragment reader) {
        this.reader = reader;
    }
}
