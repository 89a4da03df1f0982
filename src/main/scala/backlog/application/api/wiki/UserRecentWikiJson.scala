/*
 * Pairs a UserRecentWiki record with the summary of its wiki page.
 */
package backlog.application.api.wiki

import backlog.domain.model.wiki.UserRecentWiki

case class UserRecentWikiJson(wiki: WikiSummaryJson, userRecentWiki: UserRecentWiki)
