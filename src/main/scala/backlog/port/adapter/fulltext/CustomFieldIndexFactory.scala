/*
 * Converts an issue's custom field values into Lucene fields for indexing. Each value kind has its
 * own overload, and all of them use the field's index name from CustomFieldLuceneQuery. Text
 * values also get a sort field. Empty text, numeric and date values add no fields, while list
 * values add one field per selected id.
 */
package backlog.port.adapter.fulltext

import backlog.domain.model.customfield.value._
import backlog.port.adapter.fulltext.CustomFieldLuceneQuery.{indexName, sortIndexName}
import backlog.port.adapter.fulltext.QueryBuilder.localDateToString
import org.apache.commons.lang3.StringUtils
import org.apache.lucene.document.Field

object CustomFieldIndexFactory {

  /**
   * Dispatches on the runtime type, and the results of all values are flattened into one sequence.
   */
  def createFields(customFieldValues: Seq[CustomFieldValue]): Seq[Field] = {
    customFieldValues.flatMap {
      case value: TextCustomFieldValue  => createFields(value)
      case value: NumericValue          => createFields(value)
      case value: DateValue             => createFields(value)
      case value: ListCustomFieldValue  => createFields(value)
    }
  }

  private def createFields(value: TextCustomFieldValue): Seq[Field] = {
    value.value match {
      case Some(text) =>
        // Two fields: a tokenized one for keyword search and an untokenized sort field.
        // StringUtils.abbreviate caps the sort field at 64 characters, so a 100-character text
        // becomes its first 61 characters plus "...".
        Seq(
          toField(indexName(value.customFieldId), QueryBuilder.defaultString(text), true),
          toField(sortIndexName(value.customFieldId), StringUtils.abbreviate(text, 64), false)
        )
      case None => Nil
    }
  }

  private def createFields(value: NumericValue): Seq[Field] = {
    value.value match {
      // Untokenized, so a query has to match the whole formatted number.
      case Some(v) => Seq(toField(indexName(value.customFieldId), QueryBuilder.toQueryString(v), false))
      case None => Nil
    }
  }

  private def createFields(value: DateValue): Seq[Field] = {
    value.value match {
      case Some(date) => Seq(toField(indexName(value.customFieldId), localDateToString(date), false))
      case None => Nil
    }
  }

  private def createFields(value: ListCustomFieldValue): Seq[Field] = {
    val name = indexName(value.customFieldId)
    // When other text is supported, the other-text identity is added as an extra id, so items 3
    // and 5 give three fields: 3, 5 and that identity.
    val ids = if (value.supportOtherText) {
      value.itemIds :+ CustomFieldValue.otherTextIdentity
    } else value.itemIds
    ids.map { id =>
      // Stored, so that FieldFilter (the "unset" list query) sees that the issue has a value.
      toStoredField(name, id.toString, false)
    }
  }

  /**
   * The value can be searched but not read back from the document, because it is not stored.
   */
  private def toField(name: String, value: String, tokenize: Boolean): Field = {
    val index = if (tokenize) Field.Index.ANALYZED else Field.Index.NOT_ANALYZED
    new Field(name, value, Field.Store.NO, index)
  }

  /**
   * Same as toField except that the value is stored and can be read back from hits.
   */
  private def toStoredField(name: String, value: String, tokenize: Boolean): Field = {
    val index = if (tokenize) Field.Index.ANALYZED else Field.Index.NOT_ANALYZED
    new Field(name, value, Field.Store.YES, index)
  }
}
