package as.asac.opendata.util;

import com.liferay.dynamic.data.mapping.model.DDMStructure;

public class DDMStructureUtil {
	public static boolean fieldExist(DDMStructure ddmStructure, String[] coordinatesFields) {
		// True if the structure contains at least one of the given fields
		boolean fieldExist = false;
		// An empty field list gives false, so KML is then never exported.
		for (String coordinateField : coordinatesFields) {
			try {
				// An unknown field throws, and that throw counts as absent.
				ddmStructure.getFieldDataType(coordinateField);
				fieldExist = true;
			} catch (Exception e) {
			}
		}
		return fieldExist;
	}
}
