/*
 * Base for the span factories; clone gives a shallow copy, and each subclass's createSpan builds a
 * new span.
 */
package app.spans;

public abstract class SpanTemplate implements Cloneable {
    abstract public Object createSpan();

    @Override
    final public SpanTemplate clone() {
        try {
            return (SpanTemplate) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return this;
    }
}
