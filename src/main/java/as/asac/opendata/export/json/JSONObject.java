package as.asac.opendata.export.json;

/**
 * An org.json object, kept in the module's package for the JSON exports.
 */
public class JSONObject {

	public JSONObject(org.json.JSONObject jsonObject) {
		_jsonObject = jsonObject;
	}

	public String toString(int indentFactor) {
		return _jsonObject.toString(indentFactor);
	}

	private final org.json.JSONObject _jsonObject;

}
