package as.asac.opendata.export.json;

/**
 * The org.json writer, kept in the module's package for JSONStringer.
 */
public class JSONWriter extends org.json.JSONWriter {

	public JSONWriter(Appendable writer) {
		super(writer);
	}

}
