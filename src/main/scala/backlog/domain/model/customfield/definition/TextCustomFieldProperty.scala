package backlog.domain.model.customfield.definition

/** Text fields have no settings of their own. */
case class TextCustomFieldProperty()
