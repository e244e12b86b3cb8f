/*
 * Holds shared constants for the core package: a charset name, a buffer size, a log tag, request
 * method names, preference and metadata key names, digest algorithm names and referrer keys.
 */
package calvizo.core;

public class R2Constants {
	//------------------------------------------------------------
	// Declaration of Constants Strings
	//------------------------------------------------------------
	/** Characterset name string */
	public static final String	UTF_8 = "UTF-8";
	
	/**
	 * Eight kibibytes, 1024 * 8 = 8192 bytes.
	 */
	public static final int BUFFER_SIZE = 1024 * 8;
	
	public static final String EMPTY_STRING = "";
	
	public static final String LOG_TAG = "r2core";
	
	/** HTTP Request Method */
	public static final String HTTP_GET	= "get";
	public static final String HTTP_POST = "post";
	
	public static final String REFERRER = "referrerString";
	
	@Deprecated
	public static final String	TWITTER_PREFERENCE_NAME = "twitterPrefs";
	@Deprecated
	public static final String TWITTER_ACCESS_TOKEN = "twitterAccessToken";
	@Deprecated
	public static final String TWITTER_ACCESS_TOKEN_SECRET = "twitterAccessTokenSecret";
	@Deprecated
	public static final String META_TWITTER_CONSUMER_KEY = "R2_TWITTER_CONSUMER_KEY";
	@Deprecated
	public static final String META_TWITTER_CONSUMER_SECRET = "R2_TWITTER_CONSUMER_SECRET";
	
	public static final String SHA256 = "SHA-256";
	public static final String MD5 = "MD5";
	
	public static final String REFERRER_VOS = "vos";
	public static final String REFERRER_CAMPAIGN_CODE = "campaign";
	
	/**
	 * Protected, so the class cannot be created from outside its package but can still be
	 * subclassed to add constants.
	 */
	protected R2Constants() {}
}
