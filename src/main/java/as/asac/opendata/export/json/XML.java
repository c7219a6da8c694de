package as.asac.opendata.export.json;

/**
 * Converts XML text to JSON through org.json.
 */
public class XML {

	public static JSONObject toJSONObject(String string) {
		return new JSONObject(org.json.XML.toJSONObject(string));
	}

}
