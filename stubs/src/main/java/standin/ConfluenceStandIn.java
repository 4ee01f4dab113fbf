/*
 * Unlike Confluence, which loads plug-ins into its plug-in framework, this builds each component
 * and macro once, by its constructor, straight from atlassian-plugin.xml.
 */
package standin;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for Confluence, the host that loads the plug-in. It does the host's part and no more: it
 * reads atlassian-plugin.xml and creates the plug-in's components, macros, REST resources and
 * blueprint context provider by their constructors, handing in the stand-ins of stubs/ (the
 * application-link replacement pointed at the system property jinc.jira.url, and licence types
 * that grant nothing). Commands:
 *   page FILE                         renders a storage-format page through its macros, prints the HTML
 *   blueprint PROJECTKEY ISSUETYPEID  fills the blueprint's content template, prints it, then renders it
 *   rest PORT                         serves the REST module at http://localhost:PORT/rest/...
 */
public class ConfluenceStandIn {

	private final Element descriptor;
	private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();
	private final Map<String, Macro> macros = new HashMap<String, Macro>();

	public ConfluenceStandIn(ApplicationLinkService applicationLinkService) throws Exception {
		descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(ConfluenceStandIn.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
		Map<Class<?>, Object> host = new HashMap<Class<?>, Object>();
		host.put(ApplicationLinkService.class, applicationLinkService);
		// The stub interface declares nothing, so this manager reports no plug-in licence, unlike
		// the plug-in licensing API's manager, which returns the installed one.
		host.put(PluginLicenseManager.class, new PluginLicenseManager() {
		});
		// Every product gets an empty licence here, where Confluence would report its installed
		// one.
		host.put(LicenseService.class, (LicenseService) product -> Optional.<ProductLicense>empty());
		host.put(TemplateRendererHelper.class, new TemplateRendererHelper() {
		});
		for (Element imported : elements(descriptor, "component-import")) {
			Class<?> type = Class.forName(imported.getAttribute("interface"));
			components.put(type, host.get(type));
		}
		for (Element component : elements(descriptor, "component")) {
			components.put(Class.forName(component.getAttribute("interface")), create(component.getAttribute("class")));
		}
		for (Element macro : elements(descriptor, "xhtml-macro")) {
			macros.put(macro.getAttribute("name"), (Macro) create(macro.getAttribute("class")));
		}
	}

	public static void main(String[] args) throws Exception {
		String jiraUrl = System.getProperty("jinc.jira.url");
		ConfluenceStandIn confluence = new ConfluenceStandIn(jiraUrl == null ? new HttpApplicationLinkService() : new HttpApplicationLinkService(jiraUrl));
		if (args[0].equals("page")) {
			System.out.println(confluence.renderPage(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8), args[1]));
		} else if (args[0].equals("blueprint")) {
			String page = confluence.blueprintPage(args[1], args[2]);
			System.out.println(page + "\n\n" + confluence.renderPage(page, "Blueprint " + args[1]));
		} else if (args[0].equals("rest")) {
			System.out.println("REST module at " + confluence.serveRest(Integer.parseInt(args[1])));
		} else {
			System.out.println("commands: page FILE | blueprint PROJECTKEY ISSUETYPEID | rest PORT");
		}
	}

	private static List<Element> elements(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	/** Creates the class by its constructor with the most parameters that the components can fill. */
	private Object create(String className) throws Exception {
		Constructor<?>[] constructors = Class.forName(className).getConstructors();
		Arrays.sort(constructors, (a, b) -> b.getParameterCount() - a.getParameterCount());
		for (Constructor<?> constructor : constructors) {
			Object[] arguments = new Object[constructor.getParameterCount()];
			for (int i = 0; i < arguments.length; i++) {
				arguments[i] = components.get(constructor.getParameterTypes()[i]);
			}
			if (!Arrays.asList(arguments).contains(null)) {
				return constructor.newInstance(arguments);
			}
		}
		throw new IllegalStateException("No constructor of " + className + " can be given its arguments");
	}

	/** Renders a storage-format page through the macros that it names, inner macros first, with one conversion context. */
	public String renderPage(String storage, String title) throws Exception {
		Element page = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<page>" + storage + "</page>"))).getDocumentElement();
		// The space key is always DEMO and the title is whatever the caller passes, unlike
		// Confluence, which takes both from the page being rendered.
		return render(page.getChildNodes(), new ConversionContext(new PageContext("DEMO", title)));
	}

	private String render(NodeList nodes, ConversionContext context) throws Exception {
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeName().equals("ac:structured-macro")) {
				Map<String, String> parameters = new HashMap<String, String>();
				String body = null;
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeName().equals("ac:parameter")) {
						parameters.put(((Element) child).getAttribute("ac:name"), child.getTextContent());
					} else if (child.getNodeName().equals("ac:rich-text-body")) {
						body = render(child.getChildNodes(), context);
					}
				}
				String name = ((Element) node).getAttribute("ac:name");
				html.append(macros.containsKey(name) ? macros.get(name).execute(parameters, body, context) : "<div class=\"error\">Unknown macro: " + name + "</div>");
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				html.append('<').append(node.getNodeName());
				NamedNodeMap attributes = node.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++) {
					html.append(' ').append(attributes.item(j).getNodeName()).append("=\"")
							.append(StringEscapeUtils.escapeXml(attributes.item(j).getNodeValue())).append('"');
				}
				// Other storage elements, such as ac:link or ac:image, are copied through under
				// their own names, unlike Confluence, which converts them into HTML.
				html.append('>').append(render(node.getChildNodes(), context)).append("</").append(node.getNodeName()).append('>');
			} else if (node.getNodeType() == Node.TEXT_NODE) {
				html.append(StringEscapeUtils.escapeXml(node.getNodeValue()));
			}
		}
		return html.toString();
	}

	/** Runs the blueprint's context provider and fills its content template with the result. */
	public String blueprintPage(String projectKey, String issueTypeId) throws Exception {
		String templateKey = elements(descriptor, "blueprint").get(0).getAttribute("content-template-key");
		for (Element template : elements(descriptor, "content-template")) {
			if (template.getAttribute("key").equals(templateKey)) {
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("projectkey", projectKey);
				context.put("issuetype", issueTypeId);
				context = ((ContextProvider) create(elements(template, "context-provider").get(0).getAttribute("class"))).getContextMap(context);
				String location = elements(template, "resource").get(0).getAttribute("location");
				Matcher var = Pattern.compile("<at:var at:name=\"(\\w+)\"[^>]*/>")
						.matcher(new String(ConfluenceStandIn.class.getResourceAsStream("/" + location).readAllBytes(), StandardCharsets.UTF_8));
				StringBuffer page = new StringBuffer();
				while (var.find()) {
					String value = String.valueOf(context.getOrDefault(var.group(1), ""));
					var.appendReplacement(page, Matcher.quoteReplacement(var.group().contains("at:rawxhtml=\"true\"") ? value : StringEscapeUtils.escapeXml(value)));
				}
				return var.appendTail(page).toString();
			}
		}
		throw new IllegalStateException("No content template " + templateKey);
	}

	/** Serves the REST module's resources with Jersey on this machine; gives their base URL. */
	public String serveRest(int port) throws Exception {
		Element rest = elements(descriptor, "rest").get(0);
		DefaultResourceConfig config = new DefaultResourceConfig();
		for (Class<?> resourceClass : new PackagesResourceConfig(elements(rest, "package").get(0).getTextContent()).getRootResourceClasses()) {
			config.getSingletons().add(create(resourceClass.getName()));
		}
		config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
		String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, ContainerFactory.createContainer(HttpHandler.class, config));
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + path + "/";
	}
}
