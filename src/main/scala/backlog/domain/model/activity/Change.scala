package backlog.domain.model.activity

/** One changed issue field; `fieldType` tells what kind of field (stored as "type"). */
case class Change(field: String, newValue: String, oldValue: String, fieldType: String)
