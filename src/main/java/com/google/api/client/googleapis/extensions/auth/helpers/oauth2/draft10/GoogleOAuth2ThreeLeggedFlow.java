package com.google.api.client.googleapis.extensions.auth.helpers.oauth2.draft10;

import com.google.api.client.extensions.auth.helpers.oauth2.draft10.OAuth2ThreeLeggedFlow;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;

import javax.jdo.annotations.Inheritance;
import javax.jdo.annotations.PersistenceCapable;

/**
 * Google-specific implementation of the OAuth 2.0 three-legged flow.
 */
@SuppressWarnings("javadoc")
@PersistenceCapable
@Inheritance(customStrategy = "complete-table")
public class GoogleOAuth2ThreeLeggedFlow extends OAuth2ThreeLeggedFlow {

  /**
   * Built once at class load. Offline access with a forced approval prompt makes the user consent
   * every time, so Google can return a refresh token with each grant.
   */
  private static final String AUTHORIZATION_ENDPOINT =
      new GoogleAuthorizationRequestUrl().setAccessType("offline").setApprovalPrompt("force")
          .build();

  /**
   * @param userId canonical ID used by the application to identify each user
   * @param clientId client identifier issued by the authorization server for the application
   * @param clientSecret client secret issued by the authorization server for the application
   * @param scope list of space-delimited, case-sensitive scope values indicating the required scope
   *        of the access token for accessing the requested resource
   * @param callback location determined by the authorization server for redirecting the user-agent
   *        or {@code null} if none
   */
  public GoogleOAuth2ThreeLeggedFlow(String userId,
      String clientId,
      String clientSecret,
      String scope,
      String callback) {
    // Every instance shares the same authorization URL and Google token endpoint; callers supply
    // only the user, client, scope and callback.
    super(userId,
        clientId,
        clientSecret,
        scope,
        callback,
        AUTHORIZATION_ENDPOINT,
        "https://accounts.google.com/o/oauth2/token");
  }

  /**
   * Default constructor for JDO
   */
  @SuppressWarnings("unused")
  protected GoogleOAuth2ThreeLeggedFlow() {
  }
}
