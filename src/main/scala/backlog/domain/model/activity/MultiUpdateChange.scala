package backlog.domain.model.activity

/** A field set on every issue of a multi-update; there is no single old value. */
case class MultiUpdateChange(field: String, newValue: String, fieldType: String)
