package backlog.domain.model.customfield.definition

/** Kind of a custom field; `id` is the code written to JSON and stored in value snapshots. */
sealed abstract class CustomFieldType(val id: Int)

object CustomFieldType {
  case object InputTextFieldType extends CustomFieldType(1)
  case object TextAreaFieldType extends CustomFieldType(2)
  case object NumericFieldType extends CustomFieldType(3)
  case object DateFieldType extends CustomFieldType(4)
  case object SingleListFieldType extends CustomFieldType(5)
  case object MultiListFieldType extends CustomFieldType(6)
  case object CheckBoxFieldType extends CustomFieldType(7)
  case object RadioFieldType extends CustomFieldType(8)

  private val values: Seq[CustomFieldType] = Seq(
    InputTextFieldType, TextAreaFieldType, NumericFieldType, DateFieldType,
    SingleListFieldType, MultiListFieldType, CheckBoxFieldType, RadioFieldType)

  /** @throws IllegalArgumentException for an unknown code */
  def apply(id: Int): CustomFieldType =
    values.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"Unknown custom field type: $id"))
}
