/*
 * Checks that JSONStringer returns the whole text once every object and array it opened is closed,
 * and null while an object is still open.
 */
package as.asac.opendata.export.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class JSONStringerTest {

	@Test
	public void testBalancedTextComesBackWholeAndUnbalancedGivesNull() {
		JSONStringer jsonStringer = new JSONStringer();

		// key("ids") leaves the stringer expecting a value, which the array on the next line
		// supplies.
		jsonStringer.object().key("title").value("Parks").key("ids");
		jsonStringer.array().value(1).value(2).endArray().endObject();

		assertEquals(
			"{\"title\":\"Parks\",\"ids\":[1,2]}", jsonStringer.toString());

		JSONStringer openJSONStringer = new JSONStringer();

		openJSONStringer.object().key("title").value("Parks");

		assertNull(openJSONStringer.toString());
	}

}
