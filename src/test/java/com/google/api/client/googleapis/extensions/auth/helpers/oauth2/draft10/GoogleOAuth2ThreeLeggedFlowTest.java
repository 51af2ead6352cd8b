/*
 * Builds a GoogleOAuth2ThreeLeggedFlow from fixed client values and checks the authorization URL
 * it returns.
 */
package com.google.api.client.googleapis.extensions.auth.helpers.oauth2.draft10;

import static org.junit.Assert.*;

import org.junit.Test;

/** The flow builds Google's authorization URL for offline access with forced approval. */
public class GoogleOAuth2ThreeLeggedFlowTest
{
	@Test
	public void buildsGoogleAuthorizationUrl()
	{
		String url = new GoogleOAuth2ThreeLeggedFlow("user1", "client-id", "secret",
			"https://mail.google.com/mail/feed/atom", "http://127.0.0.1/callback").getAuthorizationUrl();
		// The URL itself is the failure message, so a failing run shows what was built.
		assertTrue(url, url.startsWith("https://accounts.google.com/o/oauth2/auth?"));
		// Each pair is matched as a substring, so the order is free, but the redirect_uri and
		// scope values must appear unencoded.
		for (String part : new String[] { "access_type=offline", "approval_prompt=force", "client_id=client-id",
			"redirect_uri=http://127.0.0.1/callback", "response_type=code", "scope=https://mail.google.com/mail/feed/atom" })
			assertTrue(url, url.contains(part));
	}
}
