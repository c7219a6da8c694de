package as.asac.opendata.portlet;

import com.liferay.taglib.aui.ButtonTag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.jasper.JspC;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compiles the portlet's JSPs as the portal does, against the module's class
 * path and Liferay's taglibs; rendering them still needs Liferay.
 */
public class OpenDataJspTest {

	@Test
	public void testViewAndConfigurationJSPsCompile(@TempDir Path tempDir)
		throws Exception {

		Path jspDir = Files.createDirectories(tempDir.resolve("opendata"));

		for (String jsp : _JSPS) {
			Files.copy(
				Paths.get(_RESOURCES, "opendata", jsp), jspDir.resolve(jsp));
		}

		Path libDir = Files.createDirectories(tempDir.resolve("WEB-INF/lib"));

		Files.copy(
			Paths.get(
				ButtonTag.class.getProtectionDomain(
				).getCodeSource(
				).getLocation(
				).toURI()),
			libDir.resolve("com.liferay.util.taglib.jar"));

		// portlet-api brings an older EL API whose default factory is not here

		System.setProperty(
			"javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");

		JspC jspC = new JspC();

		jspC.setClassPath(System.getProperty("java.class.path"));
		jspC.setCompile(true);
		jspC.setFailOnError(true);
		jspC.setJspFiles("opendata/init.jsp,opendata/view.jsp,opendata/config.jsp");
		jspC.setOutputDir(tempDir.resolve("work").toString());
		jspC.setUriroot(tempDir.toString());

		jspC.execute();
	}

	private static final String[] _JSPS = {
		"config.jsp", "init.jsp", "view.jsp"
	};

	private static final String _RESOURCES =
		"src/main/resources/META-INF/resources";

}
