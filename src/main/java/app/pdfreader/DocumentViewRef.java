/*
 * Holds a final reference to a ReaderPageFragment and does nothing else.
 */
package app.pdfreader;

public final class DocumentViewRef {

    public final ReaderPageFragment host;

    public DocumentViewRef(ReaderPageFragment host) {
        this.host = host;
    }
}
