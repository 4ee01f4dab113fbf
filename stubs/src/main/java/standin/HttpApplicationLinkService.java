package standin;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Working replacement of Atlassian's application links: the host's link service, holding the Jira
 * links it is given by base URL (also their display URL), whose requests do real HTTP to that base.
 */
public class HttpApplicationLinkService implements ApplicationLinkService {

	private final List<ApplicationLink> jiraLinks = new ArrayList<ApplicationLink>();

	public HttpApplicationLinkService(String... jiraBaseUrls) {
		for (String baseUrl : jiraBaseUrls) {
			jiraLinks.add(new JiraLink(URI.create(baseUrl.replaceAll("/+$", ""))));
		}
	}

	@Override
	public Iterable<ApplicationLink> getApplicationLinks(Class<?> type) {
		return type == JiraApplicationType.class ? jiraLinks : Collections.<ApplicationLink>emptyList();
	}

	private static class JiraLink implements ApplicationLink, ApplicationLinkRequestFactory {
		private final URI baseUrl;

		JiraLink(URI baseUrl) {
			this.baseUrl = baseUrl;
		}

		@Override
		public URI getDisplayUrl() {
			return baseUrl;
		}

		@Override
		public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
			// No authentication is added, so requests go out anonymously, unlike an application
			// link's authenticated factory, which signs them with the link's configured
			// authentication.
			return this;
		}

		/** The url is taken relative to the base, with or without a leading slash. */
		@Override
		public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) {
			return new HttpRequest(methodType, baseUrl + "/" + url.replaceAll("^/+", ""));
		}
	}

	private static class HttpRequest implements ApplicationLinkRequest {
		private final Request.MethodType methodType;
		private final String url;
		private final Map<String, String> headers = new LinkedHashMap<String, String>();
		private String body;

		HttpRequest(Request.MethodType methodType, String url) {
			this.methodType = methodType;
			this.url = url;
		}

		@Override
		public void addHeader(String name, String value) {
			headers.put(name, value);
		}

		@Override
		public void setRequestBody(String body) {
			this.body = body;
		}

		@Override
		public <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod(methodType.name());
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
				if (body != null) {
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
				}
				final int statusCode = connection.getResponseCode();
				InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
				final String responseBody = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				Response response = new Response() {
					@Override
					public int getStatusCode() {
						return statusCode;
					}

					@Override
					public String getResponseBodyAsString() {
						return responseBody;
					}
				};
				return statusCode == 401 ? responseHandler.credentialsRequired(response) : responseHandler.handle(response);
			} catch (IOException e) {
				throw new ResponseException("Jira could not be reached at " + url, e);
			}
		}
	}
}
