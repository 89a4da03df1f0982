package backlog.domain.model.project

/** Code of a project's colour theme as stored; the checkout only reads it back and never names the themes. */
case class ThemeType(id: Int)
