package pe;

/**
 * The user a request was made by, and whether its password was right.
 */
public class Credentials {
	private String userId;
	private boolean authenticated;

	public Credentials(String userId, boolean authenticated) {
		this.userId = userId;
		this.authenticated = authenticated;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}
}
