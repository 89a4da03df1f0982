/*
 * Numeric field settings: optional bounds, a default value and a unit label.
 */
package backlog.domain.model.customfield.definition

case class NumericCustomFieldProperty(
  min: Option[Double],
  max: Option[Double],
  initialValue: Option[Double],
  unit: Option[String]
)
