package as.asac.opendata.export.json;

import java.io.StringWriter;

/**
 * A JSONStringer instance provides a <code>toString</code> method for
 * the result of a JSONWriter that writes into a string.
 */
public class JSONStringer extends JSONWriter {

    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // Each stringer owns its own StringWriter and builds exactly one JSON text.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return <code>null</code> if there was a
     * problem in the construction of the JSON text (such as the calls to
     * <code>array</code> were not properly balanced with calls to
     * <code>endArray</code>).
     * <p>
     * 
     * @return The JSON text.
     */
    @Override
    public String toString() {

        // Text is returned only when mode is 'd'. In any other mode, for example an array or
        // object left open, the result is null rather than partial text.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
