/*
 * One parsed style run: range start to end, type code, value.
 */
package app.spans;

public final class StyleRun {
    public int start;
    public int end;
    public int type;
    public String value;
}
