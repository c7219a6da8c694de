/*
 * Lists the export formats, each with a format name and the file extension for the generated file.
 * Both xml and sitemap use "xml", so the extension alone does not tell those two formats apart.
 */
package as.asac.opendata.constants;

public enum ExportType {
	
	excel("excel", "xlsx"),
	xml("xml", "xml"),
	json("json", "json"),
	csv("csv", "csv"),
	kml("kml", "kml"),
	sitemap("sitemap", "xml");
	
	/**
	 * Derives the extension from the name: "excel" gives "xlsx", and "sitemap" or any unknown name
	 * gives "xml".
	 */
	ExportType(String name){
		this.name = name;
		switch (name) {
			case "excel":
				extension = "xlsx";
				break;
			case "xml":
				extension = "xml";
				break;
			case "json":
				extension = "json";
				break;
			case "csv":
				extension = "csv";
				break;
			case "kml":
				extension = "kml";
				break;
			case "sitemap":
				extension = "xml";
				break;
			default:
				extension = "xml";
				break;
		}
	}
	
	ExportType(String name, String extension){
		this.name = name;
		this.extension = extension;
	}
	
	public final String name;
	public final String extension;
}
