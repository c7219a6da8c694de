package as.asac.opendata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

import standin.Host;

/**
 * Joins the module's components to the stand-in as the start does, once for all tests, on the
 * tests' own data (opendata.json).
 */
public class OpenDataTestHost {

	public static final String PORTLET_ID =
		"as_asac_opendata_OpenDataInstancePortlet";

	public static File file(String fileName) {
		return new File(_outputDirectory, fileName);
	}

	/**
	 * The names of the exports files that a command's listing shows for a site.
	 */
	public static Set<String> fileNames(String listing, long groupId) {
		Set<String> fileNames = new TreeSet<>();

		for (String line : listing.split("\n")) {
			if (line.startsWith(groupId + "/exports/")) {
				fileNames.add(line.split("\t")[0].substring(line.indexOf("exports/") + 8));
			}
		}

		return fileNames;
	}

	public static synchronized String run(String command) throws Exception {
		if (_host == null) {
			_outputDirectory = Files.createTempDirectory(
				"opendata"
			).toFile();

			try (InputStream inputStream =
					OpenDataTestHost.class.getResourceAsStream(
						"/opendata.json")) {

				_host = new Host(
					new JSONObject(
						new String(
							inputStream.readAllBytes(), StandardCharsets.UTF_8)),
					_outputDirectory);
			}
		}

		ByteArrayOutputStream byteArrayOutputStream =
			new ByteArrayOutputStream();

		_host.command(
			command,
			new PrintStream(byteArrayOutputStream, true, StandardCharsets.UTF_8));

		return byteArrayOutputStream.toString(StandardCharsets.UTF_8);
	}

	private static Host _host;
	private static File _outputDirectory;

}
