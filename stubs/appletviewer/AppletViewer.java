/*
 * Stand-in for the applet host (a browser's Java plug-in): bin/run appletviewer.AppletViewer <page url>
 * reads the page, takes its applet tag's code, width, height and parameters, and shows the applet
 * in a window with that page as its document base and code base (the tag's codebase, if it has
 * one, taken against the page). The class comes from the code base, else from the classpath.
 */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class AppletViewer implements AppletStub
{
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private final URL documentBase;
	private final URL codeBase;
	private final Map<String, String> parameters = new HashMap<String, String>();

	private AppletViewer(URL documentBase, URL codeBase)
	{
		this.documentBase = documentBase;
		this.codeBase = codeBase;
	}

	/** The tag's attributes, names in lower case. */
	private static Map<String, String> attributes(String tag)
	{
		Map<String, String> values = new HashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(tag);
		while (m.find())
			values.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
		return values;
	}

	public static void main(String[] args) throws Exception
	{
		URL page = new URL(args[0]);
		String html;
		try (InputStream in = page.openStream())
		{
			html = new String(in.readAllBytes(), "ISO-8859-1");
		}
		Matcher applet = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
		if (!applet.find())
			throw new IllegalArgumentException("No applet tag in " + page);
		Map<String, String> tag = attributes(applet.group(1));
		URL codeBase = new URL(page, tag.containsKey("codebase") ? tag.get("codebase") : ".");
		AppletViewer viewer = new AppletViewer(page, codeBase);
		Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(applet.group(2));
		while (param.find())
		{
			Map<String, String> p = attributes(param.group(1));
			viewer.parameters.put(p.get("name").toLowerCase(), p.get("value"));
		}

		String code = tag.get("code").replaceAll("\\.class$", "");
		ClassLoader loader = new URLClassLoader(new URL[] { codeBase }, AppletViewer.class.getClassLoader());
		final Applet a = (Applet) loader.loadClass(code).getDeclaredConstructor().newInstance();
		a.setStub(viewer);
		JFrame frame = new JFrame("Applet: " + code);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				a.stop();
				a.destroy();
				System.exit(0);
			}
		});
		frame.getContentPane().add(a);
		a.setPreferredSize(new java.awt.Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height"))));
		frame.pack();
		a.init();
		frame.setVisible(true);
		a.start();
	}

	/**
	 * Always true here, while a real applet host reports active only from just before start until
	 * just before stop.
	 */
	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return documentBase;
	}

	public URL getCodeBase()
	{
		return codeBase;
	}

	public String getParameter(String name)
	{
		return parameters.get(name.toLowerCase());
	}

	public AppletContext getAppletContext()
	{
		// Null here, whereas a browser host gives a context; any applet call through it throws
		// NullPointerException.
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
