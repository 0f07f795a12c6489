/*
 * Stand-in for the GLUE web application host (electric.application.web.WebApplication).
 * new WebApplication(name).start() serves the web application folder webapps/<name> (the folder
 * from the system property "glue.webapps", default "webapps") at /<name>, with the servlets of
 * its WEB-INF/web.xml and its JSP pages, by handing on to an embedded Jetty. The port comes from
 * the system property "glue.port" (default 8080).
 */
package electric.application.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import java.io.File;

public class WebApplication
{
	private final String name;
	private Server server;

	public WebApplication(String name)
	{
		this.name = name;
	}

	/** Starts the server and returns once the application is deployed. */
	public void start()
	{
		server = new Server(Integer.getInteger("glue.port", 8080).intValue());
		Configuration.ClassList.setServerDefault(server).addBefore(
			"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
			"org.eclipse.jetty.annotations.AnnotationConfiguration");
		File folder = new File(System.getProperty("glue.webapps", "webapps"), name);
		WebAppContext context = new WebAppContext(folder.getAbsolutePath(), "/" + name);
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		try {
			server.start();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start web application " + name, e);
		}
	}
}
