/*
 * Holds a messenger server endpoint: ip, host and port, plus zip and SSL flags, an SSL port, and a
 * protocol type. It is built either from an "ip|host:port" string or from separate parts. Equality
 * compares ip and host ignoring case, and port exactly.
 */
package app.messenger;

import java.util.regex.Pattern;

public class ServerAddress {

	/**
	 * matches() requires the whole string to fit. The unescaped dot accepts any single character
	 * between the two classes, so at least three characters are needed: "a.b" matches, while "ab"
	 * does not.
	 */
	private static final Pattern HOST_PATTERN = Pattern.compile("^[A-Za-z0-9\\-\\.]+.[A-Za-z0-9\\-\\.]");

	private int zip;
	private int ssl;
	private int sslPort;
	private String host;
	private String ip;
	private int port;
	// the server's protocol: server.xml's newver (1: the XML login of DataDirSession)
	private int type;

	/**
	 * Begins with ip set to the whole string, host "" and port 0. A "|" then splits the string
	 * into ip and host, and a ":" in host splits off the port: "a|b:5222" gives ip a, host b and
	 * port 5222. Without "|", host stays "", so any port in the string is never parsed.
	 */
	public ServerAddress(String serverAddressString) {
		this(serverAddressString, "", 0);
		if (serverAddressString.contains("|")) {
			String[] serverAddress = serverAddressString.split("\\|");
			this.ip = serverAddress[0];
			this.host = serverAddress[1];
		}

		if (host.contains(":")) {
			String[] server = host.split(":");
			this.host = server[0];
			this.port = Integer.parseInt(server[1]);
		}
	}

	public String resolveHost() {
		// Two specific ip values map to fixed host names; any other ip is returned unchanged.
		if (ip.equals("203.0.113.10"))
			return "n.messenger.example";
		else if (ip.equals("203.0.113.247"))
			return "dev.messenger.example";
		return ip;
	}

	public int getZip() {
		return zip;
	}

	public int getPort() {
		return port;
	}

	public String getIp() {
		return ip;
	}

	public String getHost() {
		return host;
	}

	public boolean hasZip() {
		return zip > 0;
	}

	public boolean isTypeZero() {
		return type == 0;
	}

	public boolean isTypeOne() {
		return type == 1;
	}

	public int getType() {
		return type;
	}

	public int getSsl() {
		return ssl;
	}

	public int getSslPort() {
		return sslPort;
	}

	public void setSsl(int ssl) {
		this.ssl = ssl;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setSslPort(int sslPort) {
		this.sslPort = sslPort;
	}

	public void setZip(int zip) {
		this.zip = zip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean equals(Object obj) {
		if (obj instanceof ServerAddress) {
			ServerAddress inputAddress = (ServerAddress) obj;
			// Only ip, host and port are compared; zip, the SSL fields and type are ignored.
			if (inputAddress.ip.equalsIgnoreCase(ip) && inputAddress.host.equalsIgnoreCase(host) && inputAddress.port == port) {
				return true;
			}
		}
		return false;
	}

	public int hashCode() {
		return this.toString().hashCode();
	}

	public boolean hasSsl() {
		return this.ssl > 0;
	}

	public String toString() {
		return ip + "|" + host + ":" + port + " zip = " + zip + " ssl = " + ssl + " ssl port = " + sslPort;
	}

	public static boolean isValidHost(String host) {
		return HOST_PATTERN.matcher(host).matches();
	}

	public ServerAddress(String ip, String host, int port) {
		this(ip, host, port, 0);
	}

	public ServerAddress(String ip, String host, int port, int type) {
		this.ip = ip;
		this.host = host;
		this.port = port;
		this.type = type;
		this.zip = 0;
		this.ssl = 0;
		this.sslPort = 0;
	}

	/**
	 * getVersion and setVersion read and write the same type field.
	 */
	public int getVersion() {
		return type;
	}

	public void setVersion(int version) {
		this.type = version;
	}
}
