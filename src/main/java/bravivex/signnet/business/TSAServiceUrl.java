package bravivex.signnet.business;

/**
 * Servicio de sellado de tiempo; username y password pueden ser null.
 */
public class TSAServiceUrl {
	private String url;
	private String username;
	private String password;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
