/**
 * The start of the Liferay stand-in (the host cannot run here): reads the user's data file, starts
 * the module's components on the stand-in and carries out the commands read from standard input,
 * one per line: job, build GROUPID, remove GROUPID, resource RESOURCEID name=value ...
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.json.JSONObject;

public class Start {

	public static void main(String[] args) throws Exception {
		try {
			Host host = new Host(
				new JSONObject(Files.readString(new File(args[0]).toPath())),
				new File(args[1]));

			BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(System.in));

			for (String line = bufferedReader.readLine(); line != null;
				 line = bufferedReader.readLine()) {

				if (!line.isBlank()) {
					System.out.println("> " + line);

					host.command(line, System.out);
				}
			}
		}
		finally {
			if (FelixProvider.framework != null) {
				FelixProvider.framework.stop();
			}
		}
	}

}
