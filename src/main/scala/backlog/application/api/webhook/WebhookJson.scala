/*
 * Bundles a webhook with its creator and updater, each when known.
 */
package backlog.application.api.webhook

import backlog.domain.model.space.User
import backlog.domain.model.webhook.Webhook

case class WebhookJson(webhook: Webhook, createdUser: Option[User], updatedUser: Option[User])
