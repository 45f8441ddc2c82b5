package social;

/**
 * The social networks a matchmaking person can name an account of
 */
public final class SocialNetwork {

	private SocialNetwork() {
	}

	public enum Type {
		LINKEDIN, TWITTER, INSTAGRAM, FACEBOOK
	}
}
