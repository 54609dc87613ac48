package se.obsanor.simplepunch;

/**
 * A Bluetooth host that reports are sent to: its service URL and its name.
 */
public class BTHost {
	private String url;
	private String name;

	public BTHost(String url, String name) {
		this.url = url;
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}
}
