/*
 * Stand-in for the provisioning server: a small HTTP server on 127.0.0.1 that answers the app's
 * version check, activation (Authenticate, Activate, the CH JSON activation) and GetDeviceConfig
 * requests, computed from the request and from accounts.properties, which it loads from the class
 * path beside this class. Wrong passwords or tokens count down the account's tries in memory.
 */
package com.fenmeria.stubs.provisioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProvisioningServer
{
	private final Properties accounts = new Properties();
	private final Map<String, Integer> triesLeft = new HashMap<String, Integer>();
	private final Map<String, String> authTokens = new HashMap<String, String>();
	private HttpServer server;

	public ProvisioningServer() throws IOException
	{
		try (InputStream in = ProvisioningServer.class.getResourceAsStream("accounts.properties"))
		{
			accounts.load(in);
		}
	}

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The loaded accounts file; tests may change values (e.g. the version policy) before a request. */
	public Properties getAccounts()
	{
		return accounts;
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		String type = "text/xml";
		int status = 200;
		String out;
		if (path.equals("/activation"))
		{
			type = "application/json; charset=utf-8";
			out = activation(body);
		}
		else
		{
			Element in = parse(body);
			switch (path)
			{
				case "/CVCS/rest/VersionCheck": out = versionCheck(in); break;
				case "/CSMS/rest/Authenticate": out = authenticate(in); break;
				case "/CSMS/rest/Activate": out = activate(in); break;
				case "/CSMS/rest/GetDeviceConfig": out = deviceConfig(in); break;
				default: out = null; status = 404;
			}
			if (out == null && status == 200)
				status = 403;
			else if (out != null && !out.isEmpty())
			{
				String root = path.substring(path.lastIndexOf('/') + 1) + "Output";
				out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + out + "</" + root + ">";
			}
		}
		byte[] bytes = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection")))
			ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private String versionCheck(Element in)
	{
		String version = text(in, "ApplicationVersion");
		if (version == null)
			return tag("ResultCode", -2);
		int code = older(version, accounts.getProperty("version.required")) ? 2
				: older(version, accounts.getProperty("version.recommended")) ? 1 : 0;
		if (code == 0)
			return tag("ResultCode", 0);
		return tag("ResultCode", code) + tag("UpgradeURL", accounts.getProperty("version.upgradeUrl").replace("{base}", getBaseUrl()));
	}

	private String authenticate(Element in)
	{
		String user = text(in, "SubscriptionID");
		String pwd = text(in, "VerificationCode");
		if (user == null || pwd == null)
			return tag("ResultCode", -2);
		int code = check(user, pwd, field(user, "password"));
		if (code != 0)
			return refusal(user, code);
		String token = UUID.randomUUID().toString();
		authTokens.put(user, token);
		return tag("ResultCode", 0) + tag("AuthToken", token);
	}

	private String activate(Element in)
	{
		String user = text(in, "SubscriptionID");
		String token = text(in, "AuthToken");
		if (user == null || token == null)
			return tag("ResultCode", -2);
		int code = check(user, token, authTokens.get(user));
		if (code != 0)
			return refusal(user, code);
		return tag("ResultCode", 0) + tag("SIPUserName", field(user, "sipUser") + "@" + field(user, "domain"))
				+ tag("SIPAuthID", field(user, "sipAuthId")) + tag("SIPPassword", field(user, "sipPassword"))
				+ tag("Domain", field(user, "domain"));
	}

	/** null means HTTP 403, "" an empty 200 (the client already has this ConfigId). */
	private String deviceConfig(Element in)
	{
		String user = text(in, "SocialSecurityNumber");
		if (user == null || check(user, text(in, "WebPassword"), field(user, "password")) != 0)
			return null;
		String configId = field(user, "configId");
		if (configId.equals(text(in, "ConfigId")))
			return "";
		StringBuilder out = new StringBuilder(tag("ConfigId", configId));
		out.append(tag("Username", field(user, "sipUser"))).append(tag("AuthId", field(user, "sipAuthId")))
				.append(tag("Password", field(user, "sipPassword"))).append(tag("Realm", field(user, "domain")));
		String prefix = user + ".config.";
		for (String key : new TreeSet<String>(accounts.stringPropertyNames()))
			if (key.startsWith(prefix))
				out.append(tag(key.substring(prefix.length()), accounts.getProperty(key)));
		return out.toString();
	}

	private String activation(String body)
	{
		String user = json(body, "socialSecurityNumber");
		String pwd = json(body, "webPassword");
		if (user == null || pwd == null)
			return "{\"code\":-2,\"message\":\"Invalid request format\"}";
		int code = check(user, pwd, field(user, "password"));
		if (code == -7)
			return "{\"code\":-7,\"message\":\"Unknown user\"}";
		if (code != 0)
			return triesLeft.get(user) == 0 ? "{\"code\":-4,\"message\":\"Account locked\"}"
					: "{\"code\":-3,\"message\":\"Wrong password, " + triesLeft.get(user) + " tries left\"}";
		return "{\"displayPhoneNumber\":" + quote(field(user, "phoneNumber")) + ",\"appName\":" + quote(field(user, "appName"))
				+ ",\"deviceId\":" + quote(UUID.randomUUID().toString())
				+ ",\"fidoEndpoint\":" + quote(getBaseUrl() + "/CSMS/rest/GetDeviceConfig") + "}";
	}

	/**
	 * 0 when the secret matches, -7 for an unknown user, else -3. A miss counts the tries down; at
	 * 0 tries the account is locked. A match restores the account's tries.
	 */
	private int check(String user, String secret, String expected)
	{
		if (field(user, "password") == null)
			return -7;
		int tries = Integer.parseInt(field(user, "tries"));
		int left = triesLeft.getOrDefault(user, tries);
		boolean ok = left > 0 && secret != null && secret.equals(expected);
		triesLeft.put(user, ok ? tries : Math.max(0, left - 1));
		return ok ? 0 : -3;
	}

	/** -3 goes with TriesLeft; 0 tries left is shown by the client as "blocked". */
	private String refusal(String user, int code)
	{
		return tag("ResultCode", code) + (code == -3 ? tag("TriesLeft", triesLeft.get(user)) : "");
	}

	private String field(String user, String name)
	{
		return accounts.getProperty(user + "." + name);
	}

	/** null for a body that is not XML. */
	private static Element parse(String body)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String text(Element root, String name)
	{
		NodeList list = root == null ? null : root.getElementsByTagName(name);
		return list == null || list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static String tag(String name, Object value)
	{
		String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + v + "</" + name + ">";
	}

	/** The string value of a top-level JSON field, or null. */
	private static String json(String body, String name)
	{
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** True when dotted version a is below b, comparing the numbers in order. */
	private static boolean older(String a, String b)
	{
		String[] x = a.trim().split("\\D+");
		String[] y = b.trim().split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
			if (p != q)
				return p < q;
		}
		return false;
	}
}
