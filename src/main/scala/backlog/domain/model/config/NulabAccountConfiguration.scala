package backlog.domain.model.config

/**
 * The account (sign-in) service: its API and status URLs with the API credentials, its OAuth
 * endpoints, the path of this application's callback, and the format of the OAuth client id
 * (applied to the space id and space key).
 */
case class NulabAccountConfiguration(apiUrl: String,
                                     statusUrl: String,
                                     apiCredentialsUsername: String,
                                     apiCredentialsPassword: String,
                                     oauthSigninUrl: String,
                                     oauthTokenUrl: String,
                                     callbackPath: String,
                                     clientIdFormat: String)
