/*
 * Maps the application's own model objects (spaces, users, projects, issues, comments, wiki pages,
 * pull requests, git repositories, attachments and custom field values) onto the mutable Java
 * classes of the backlogmail library. Each public method creates one new target instance, fills it
 * field by field through setters or constructor arguments, and returns it; nothing is cached and
 * no state is shared between calls. Composite methods call the smaller ones: convertIssue builds
 * its nested project, users, versions, attachments and custom field values, convertPullRequest
 * calls convertIssue in turn, and convertComment passes each changelog entry through
 * convertChangelog. Optional source values become Java nulls, Scala sequences become Java lists,
 * and zoned times become Date or Timestamp values.
 */
package backlog.port.adapter.mail

import java.time.{ZoneId, ZonedDateTime, LocalTime}
import java.sql.Timestamp
import java.util.Date
import com.nulabinc.backlogmail.domain.model.customfield.definition.ListItem
import com.nulabinc.backlogmail.domain.model.issue.{AttachmentInfo, AttributeProperty, CommitInfo}
import com.typesafe.scalalogging.LazyLogging
import scala.collection.JavaConverters._
import backlog.domain.model

/**
 * Stateless converter object, so its methods can be called in any order and from any thread. Two
 * conventions repeat throughout: an optional Int such as a user id is first cast to
 * java.lang.Integer, because orNull needs a reference type to produce null; and created times
 * become java.util.Date while updated times become java.sql.Timestamp.
 */
object ObjectConverter extends LazyLogging {

  /**
   * Copies only the id value and the prefix path; the target receives nothing else from the
   * source.
   */
  def convertServiceType(serviceType: model.space.ServiceType): com.nulabinc.backlogmail.domain.model.space.ServiceType = {
    val o = new com.nulabinc.backlogmail.domain.model.space.ServiceType()
    o.setId(serviceType.id.value)
    o.setPrefixPath(serviceType.prefixPath)
    o
  }

  /**
   * The owner and licence are passed in separately because the space holds only the owner's id.
   * Both are converted here and attached, so the result carries complete nested User and Licence
   * objects as well as the plain owner id.
   */
  def convertSpace(space: model.space.Space,
                   owner: model.space.User,
                   licence: model.licence.Licence
                  ): com.nulabinc.backlogmail.domain.model.space.Space = {
    val o = new com.nulabinc.backlogmail.domain.model.space.Space()
    o.setId(space.id.value)
    o.setKey(space.spaceKey)
    o.setName(space.name)
    // A missing owner id becomes null on the target rather than zero, so a reader can tell an
    // absent id from a real one.
    o.setOwnerId(space.ownerId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setImg(space.img)
    o.setBaseUrl(space.baseUrl.orNull)
    o.setLang(space.lang.value)
    o.setTimezone(space.timezone)
    // The owner is converted without a mail setting, so the nested user's mail object is always
    // null here.
    o.setOwner(convertUser(owner, None))
    o.setLicence(convertLicence(licence))
    o.setCreatedUserId(space.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    // Date.from keeps the instant and drops the zone, so the same moment in any zone gives the
    // same Date.
    o.setCreated(Date.from(space.created.toInstant))
    o.setUpdatedUserId(space.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    // Built from epoch milliseconds, so precision below one millisecond is lost: an updated time
    // with a fractional second of .123456789 becomes a Timestamp holding 123 ms.
    o.setUpdated(new Timestamp(space.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Copies the licence flags and audit fields one to one; only the licence type id is carried into
   * the nested LicenceType.
   */
  def convertLicence(licence: model.licence.Licence): com.nulabinc.backlogmail.domain.model.licence.Licence = {
    val o = new com.nulabinc.backlogmail.domain.model.licence.Licence()
    o.setSpaceId(licence.spaceId.value)
    o.setGantt(licence.gantt)
    o.setBurndown(licence.burndown)
    o.setParentChildIssue(licence.parentChildIssue)
    o.setAttribute(licence.attribute)
    // An absent start time becomes null; a present one keeps its instant as a Date.
    o.setStartedOn (licence.startedOn.map(x => Date.from(x.toInstant)).orNull)
    o.setCreatedUserId(licence.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(licence.created.toInstant))
    o.setUpdatedUserId(licence.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(licence.updated.toInstant.toEpochMilli))
    o.setLicenceType(new com.nulabinc.backlogmail.domain.model.licence.LicenceType(licence.licenceTypeId.value, ""))
    o
  }

  /**
   * The mail setting is optional and is converted only when given; every caller inside this object
   * passes None, so only outside callers can attach one.
   */
  def convertUser(user: model.space.User, mailSetting: Option[model.space.UserMailSetting]): com.nulabinc.backlogmail.domain.model.space.User = {
    val o = new com.nulabinc.backlogmail.domain.model.space.User
    o.setId(user.id.value)
    o.setSpaceId(user.spaceId.value)
    o.setUserId(user.userId)
    // A missing password becomes an empty string, whereas a missing icon, language or timezone
    // below becomes null.
    o.setPassword(user.password.getOrElse(""))
    o.setName(user.name)
    o.setMailAddress(user.mailAddress)
    o.setRoleType(user.role.value)
    o.setIcon(user.icon.orNull)
    // The language is stored by its value, and null when the user has none.
    o.setLang(user.lang.map(_.value).orNull)
    o.setTimezone(user.timezone.orNull)
    // When a mail setting is supplied it is converted through convertUserMailSetting; otherwise
    // the target's mail object stays null.
    o.setMail(mailSetting.map(convertUserMailSetting).orNull)
    o.setDisabled(user.disabled)
    o.setCreatedUserId(user.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(user.created.toInstant))
    o.setUpdatedUserId(user.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(user.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Copies the three mail preference flags as they are.
   */
  def convertUserMailSetting(mailSetting: model.space.UserMailSetting): com.nulabinc.backlogmail.domain.model.space.Mail = {
    val o = new com.nulabinc.backlogmail.domain.model.space.Mail
    o.setHtmlMail(mailSetting.htmlMail)
    o.setForceUtf8(mailSetting.forceUtf8)
    o.setExcludeMailTypeInSubject(mailSetting.excludeMailTypeInSubject)
    o
  }

  /**
   * Copies the project's own fields and audit data; it builds no nested objects, so convertIssue
   * and convertPullRequest can call it cheaply.
   */
  def convertProject(project: model.project.Project): com.nulabinc.backlogmail.domain.model.project.Project = {
    val o = new com.nulabinc.backlogmail.domain.model.project.Project()
    o.setId(project.id.value)
    o.setSpaceId(project.spaceId.value)
    o.setKey(project.projectKey)
    o.setDisabled(project.disabled)
    o.setName(project.name)
    // An optional display order is boxed to Integer so that an absent one becomes null rather than
    // zero.
    o.setDisplayOrder(project.displayOrder.map(_.asInstanceOf[Integer]).orNull)
    o.setArchived(project.archived)
    o.setUseGantt(project.useGantt)
    o.setUseBurndown(project.useBurndown)
    o.setIcon(project.icon.orNull)
    // Only the rule's key is stored, and null when the project has no rule.
    o.setTextFormattingRule(project.textFormattingRule.map(_.key).orNull)
    o.setCreatedUserId(project.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(project.created.toInstant))
    o.setUpdatedUserId(project.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(project.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Only the id is set. Unlike the other converters, the status id is read directly rather than
   * through a value wrapper.
   */
  def convertStatus(status: model.project.Status): com.nulabinc.backlogmail.domain.model.project.Status = {
    val o = new com.nulabinc.backlogmail.domain.model.project.Status()
    o.setId(status.id)
    o
  }

  /**
   * Copies id, project id, name and colour together with the audit fields.
   */
  def convertIssueType(issueType: model.project.IssueType): com.nulabinc.backlogmail.domain.model.project.IssueType = {
    val o = new com.nulabinc.backlogmail.domain.model.project.IssueType()
    o.setId(issueType.id.value)
    o.setProjectId(issueType.projectId.value)
    o.setName(issueType.name)
    o.setColor(issueType.color)
    o.setCreatedUserId(issueType.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(issueType.created.toInstant))
    o.setUpdatedUserId(issueType.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(issueType.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Same shape as convertIssueType without a colour; convertIssue uses it for each category of an
   * issue.
   */
  def convertCategory(category: model.project.Category): com.nulabinc.backlogmail.domain.model.project.Category = {
    val o = new com.nulabinc.backlogmail.domain.model.project.Category()
    o.setId(category.id.value)
    o.setProjectId(category.projectId.value)
    o.setName(category.name)
    o.setCreatedUserId(category.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(category.created.toInstant))
    o.setUpdatedUserId(category.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(category.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Used by convertIssue for both versions and milestones, so both lists share this mapping.
   */
  def convertVersion(version: model.project.Version): com.nulabinc.backlogmail.domain.model.project.Version = {
    val o = new com.nulabinc.backlogmail.domain.model.project.Version()
    o.setId(version.id.value)
    o.setProjectId(version.projectId.value)
    o.setName(version.name)
    // A start date has no time or zone, so it is set to midnight in the JVM's default zone before
    // conversion. The result therefore depends on the host: with a default zone of UTC+9, the date
    // becomes 15:00 UTC on the previous day.
    o.setStartDate(version.startDate.map(t => Date.from(ZonedDateTime.of(t, LocalTime.of(0, 0), ZoneId.systemDefault()).toInstant)).orNull)
    // The release due date is written to the reference date field, converted to midnight in the
    // default zone in the same way.
    o.setReferenceDate(version.releaseDueDate.map(t => Date.from(ZonedDateTime.of(t, LocalTime.of(0, 0), ZoneId.systemDefault()).toInstant)).orNull)
    o.setDescription(version.description.orNull)
    o.setArchived(version.archived)
    o.setCreatedUserId(version.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(version.created.toInstant))
    o.setUpdatedUserId(version.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(version.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Copies the issue attachment's id, owning issue id, name and size with the audit fields;
   * convertIssue applies it to each attachment passed in.
   */
  def convertAttachment(attachment: model.issue.Attachment): com.nulabinc.backlogmail.domain.model.issue.Attachment = {
    val o = new com.nulabinc.backlogmail.domain.model.issue.Attachment()
    o.setId(attachment.id.value)
    o.setIssueId(attachment.issueId.value)
    o.setName(attachment.name)
    o.setSize(attachment.size)
    o.setCreatedUserId(attachment.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(attachment.created.toInstant))
    o.setUpdatedUserId(attachment.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(attachment.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Custom field definitions are built through constructors from the project id, the applicable
   * issue type ids as a Java list of boxed Integers, and the label. The field's own id is not
   * passed.
   */
  private def convertInputTextField(field: model.customfield.definition.InputTextField): com.nulabinc.backlogmail.domain.model.customfield.definition.InputTextField = {
    new com.nulabinc.backlogmail.domain.model.customfield.definition.InputTextField(
      field.projectId.value,
      field.applicableIssueTypes.map(_.value.asInstanceOf[Integer]).asJava,
      field.label
    )
  }

  /**
   * The definition is rebuilt from the value's customField on every call, so each value gets its
   * own definition object. An empty text value becomes null.
   */
  private def convertInputTextValue(value: model.customfield.value.InputTextValue): com.nulabinc.backlogmail.domain.model.customfield.value.InputTextValue = {
    new com.nulabinc.backlogmail.domain.model.customfield.value.InputTextValue(
      convertInputTextField(value.customField), value.value.orNull
    )
  }

  /**
   * Same constructor arguments as the input text definition.
   */
  private def convertTextAreaField(field: model.customfield.definition.TextAreaField): com.nulabinc.backlogmail.domain.model.customfield.definition.TextAreaField = {
    new com.nulabinc.backlogmail.domain.model.customfield.definition.TextAreaField(
      field.projectId.value,
      field.applicableIssueTypes.map(_.value.asInstanceOf[Integer]).asJava,
      field.label
    )
  }

  /**
   * An absent text area value becomes null, as for input text.
   */
  private def convertTextAreaValue(value: model.customfield.value.TextAreaValue): com.nulabinc.backlogmail.domain.model.customfield.value.TextAreaValue = {
    new com.nulabinc.backlogmail.domain.model.customfield.value.TextAreaValue(
      convertTextAreaField(value.customField), value.value.orNull
    )
  }

  /**
   * Adds the unit as a fourth argument, null when the field has no unit.
   */
  private def convertNumericField(field: model.customfield.definition.NumericField): com.nulabinc.backlogmail.domain.model.customfield.definition.NumericField = {
    new com.nulabinc.backlogmail.domain.model.customfield.definition.NumericField(
      field.projectId.value,
      field.applicableIssueTypes.map(_.value.asInstanceOf[Integer]).asJava,
      field.label,
      field.property.unit.orNull
    )
  }

  /**
   * The optional Double is boxed to java.lang.Double, so a missing number becomes null rather than
   * 0.0.
   */
  private def convertNumericValue(value: model.customfield.value.NumericValue): com.nulabinc.backlogmail.domain.model.customfield.value.NumericValue = {
    new com.nulabinc.backlogmail.domain.model.customfield.value.NumericValue(
      convertNumericField(value.customField), value.value.map(_.asInstanceOf[java.lang.Double]).orNull
    )
  }

  /**
   * Same three arguments as the text definitions; dates carry no extra property.
   */
  private def convertDateField(field: model.customfield.definition.DateField): com.nulabinc.backlogmail.domain.model.customfield.definition.DateField = {
    new com.nulabinc.backlogmail.domain.model.customfield.definition.DateField(
      field.projectId.value,
      field.applicableIssueTypes.map(_.value.asInstanceOf[Integer]).asJava,
      field.label
    )
  }

  /**
   * The date value is passed through unchanged, or as null when absent.
   */
  private def convertDateValue(value: model.customfield.value.DateValue): com.nulabinc.backlogmail.domain.model.customfield.value.DateValue = {
    new com.nulabinc.backlogmail.domain.model.customfield.value.DateValue(
      convertDateField(value.customField), value.value.orNull
    )
  }

  /**
   * Each list item is copied as a ListItem of id and label, in the order of the source items.
   */
  private def convertSingleListField(field: model.customfield.definition.SingleListField): com.nulabinc.backlogmail.domain.model.customfield.definition.SingleListField = {
    new com.nulabinc.backlogmail.domain.model.customfield.definition.SingleListField(
      field.projectId.value,
      field.applicableIssueTypes.map(_.value.asInstanceOf[Integer]).asJava,
      field.label,
      field.property.items.map(item => new ListItem(item.id, item.label)).asJava
    )
  }

  /**
   * Stores only the chosen item's id, or null when nothing is chosen.
   */
  private def convertSingleListValue(value: model.customfield.value.SingleListValue): com.nulabinc.backlogmail.domain.model.customfield.value.SingleListValue = {
    new com.nulabinc.backlogmail.domain.model.customfield.value.SingleListValue(
      convertSingleListField(value.customField), value.value.map(_.id.asInstanceOf[Integer]).orNull
    )
  }

  /**
   * Built exactly like the single list definition, with items copied as id and label pairs.
   */
  private def convertMultiListField(field: model.customfield.definition.MultiListField): com.nulabinc.backlogmail.domain.model.customfield.definition.MultiListField = {
    new com.nulabinc.backlogmail.domain.model.customfield.definition.MultiListField(
      field.projectId.value,
      field.applicableIssueTypes.map(_.value.asInstanceOf[Integer]).asJava,
      field.label,
      field.property.items.map(item => new ListItem(item.id, item.label)).asJava
    )
  }

  /**
   * Stores the ids of every chosen item as a Java list; with nothing chosen the list is empty, not
   * null.
   */
  private def convertMultiListValue(value: model.customfield.value.MultiListValue): com.nulabinc.backlogmail.domain.model.customfield.value.MultiListValue = {
    new com.nulabinc.backlogmail.domain.model.customfield.value.MultiListValue(
      convertMultiListField(value.customField), value.value.map(_.id.asInstanceOf[Integer]).asJava
    )
  }

  /**
   * Radio definitions copy their items the same way as list definitions.
   */
  private def convertRadioField(field: model.customfield.definition.RadioField): com.nulabinc.backlogmail.domain.model.customfield.definition.RadioField = {
    new com.nulabinc.backlogmail.domain.model.customfield.definition.RadioField(
      field.projectId.value,
      field.applicableIssueTypes.map(_.value.asInstanceOf[Integer]).asJava,
      field.label,
      field.property.items.map(item => new ListItem(item.id, item.label)).asJava
    )
  }

  /**
   * Passes the chosen item's id and the free "other" text, each becoming null when absent.
   */
  private def convertRadioValue(value: model.customfield.value.RadioValue): com.nulabinc.backlogmail.domain.model.customfield.value.RadioValue = {
    new com.nulabinc.backlogmail.domain.model.customfield.value.RadioValue(
      convertRadioField(value.customField), value.value.map(_.id.asInstanceOf[Integer]).orNull, value.other.orNull
    )
  }

  /**
   * Check box definitions also copy their items as id and label pairs.
   */
  private def convertCheckBoxField(field: model.customfield.definition.CheckBoxField): com.nulabinc.backlogmail.domain.model.customfield.definition.CheckBoxField = {
    new com.nulabinc.backlogmail.domain.model.customfield.definition.CheckBoxField(
      field.projectId.value,
      field.applicableIssueTypes.map(_.value.asInstanceOf[Integer]).asJava,
      field.label,
      field.property.items.map(item => new ListItem(item.id, item.label)).asJava
    )
  }

  /**
   * Combines the list of chosen ids, empty when none, with the "other" text, which is null when
   * absent.
   */
  private def convertCheckBoxValue(value: model.customfield.value.CheckBoxValue): com.nulabinc.backlogmail.domain.model.customfield.value.CheckBoxValue = {
    new com.nulabinc.backlogmail.domain.model.customfield.value.CheckBoxValue(
      convertCheckBoxField(value.customField), value.value.map(_.id.asInstanceOf[Integer]).asJava, value.other.orNull
    )
  }

  /**
   * Dispatches on the runtime subtype to the matching private converter. Only these eight subtypes
   * are handled; any other CustomFieldValue makes the match throw a MatchError.
   */
  def convertCustomFieldValue(value: model.customfield.value.CustomFieldValue): com.nulabinc.backlogmail.domain.model.customfield.value.CustomFieldValue = value match {
    case field: model.customfield.value.InputTextValue => convertInputTextValue(field)
    case field: model.customfield.value.TextAreaValue  => convertTextAreaValue(field)
    case field: model.customfield.value.NumericValue   => convertNumericValue(field)
    case field: model.customfield.value.DateValue      => convertDateValue(field)
    case field: model.customfield.value.SingleListValue => convertSingleListValue(field)
    case field: model.customfield.value.MultiListValue => convertMultiListValue(field)
    case field: model.customfield.value.RadioValue     => convertRadioValue(field)
    case field: model.customfield.value.CheckBoxValue  => convertCheckBoxValue(field)
  }

  /**
   * The project and attachments are supplied by the caller because the issue does not hold them as
   * objects. The method nests a converted project, issue type, categories, versions, milestones,
   * attachments, custom field values and users, so one call yields a complete object graph.
   */
  def convertIssue(issue: model.issue.Issue,
                   project: model.project.Project,
                   attachments: Seq[model.issue.Attachment]
                  ): com.nulabinc.backlogmail.domain.model.issue.Issue = {
    val o = new com.nulabinc.backlogmail.domain.model.issue.Issue()
    o.setId(issue.id.value)
    o.setKeyId(issue.keyId)
    o.setSummary(issue.summary)
    o.setDescription(issue.description)
    // Status and priority are stored as raw ids here, not as nested objects.
    o.setStatusId(issue.status.id)
    // The assignee is converted without a mail setting and becomes null when the issue is
    // unassigned.
    o.setAssigner(issue.assignee.map(convertUser(_, None)).orNull)
    o.setPriority(issue.priority.id)
    // A missing resolution becomes null through the Integer boxing.
    o.setResolutionId(issue.resolution.map(_.id.asInstanceOf[Integer]).orNull)
    o.setProject(convertProject(project))
    o.setIssueType(convertIssueType(issue.issueType))
    // Categories go to components, versions to versions and milestones to fixed versions, each as
    // a Java list; an empty source gives an empty list.
    o.setComponents(issue.category.map(convertCategory).asJava)
    o.setVersions(issue.version.map(convertVersion).asJava)
    o.setFixedVersions(issue.milestone.map(convertVersion).asJava)
    // Start and due dates use the same midnight-in-default-zone rule as convertVersion.
    o.setStartDate(issue.startDate.map(t => Date.from(ZonedDateTime.of(t, LocalTime.of(0, 0), ZoneId.systemDefault()).toInstant)).orNull)
    o.setLimitDate(issue.dueDate.map(t => Date.from(ZonedDateTime.of(t, LocalTime.of(0, 0), ZoneId.systemDefault()).toInstant)).orNull)
    // Estimated and actual hours are boxed to java.lang.Float, so unset hours become null.
    o.setEstimatedHours(issue.estimatedHours.map(_.asInstanceOf[java.lang.Float]).orNull)
    o.setActualHours(issue.actualHours.map(_.asInstanceOf[java.lang.Float]).orNull)
    o.setAttachments(attachments.map(convertAttachment).asJava)
    // Each custom field value goes through convertCustomFieldValue, so an unsupported subtype
    // fails the whole conversion.
    o.setCustomFieldValues(issue.customFieldValues.map(convertCustomFieldValue).asJava)
    o.setCreatedUserId(issue.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(issue.created.toInstant))
    o.setUpdatedUserId(issue.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(issue.updated.toInstant.toEpochMilli))
    // The full created and updated users are set alongside the plain ids above; each is null when
    // the issue lacks it.
    o.setCreatedUser(issue.createdUser.map(convertUser(_, None)).orNull)
    o.setUpdatedUser(issue.updatedUser.map(convertUser(_, None)).orNull)
    o
  }

  /**
   * Every changelog entry is converted through convertChangelog, and the resulting list is wrapped
   * in one Changelog object. An empty changelog still produces a Changelog holding an empty list.
   */
  def convertComment(comment: model.issue.Comment): com.nulabinc.backlogmail.domain.model.issue.Comment = {
    val o = new com.nulabinc.backlogmail.domain.model.issue.Comment()
    o.setId(comment.id.value)
    // A comment without content gets null content.
    o.setContent(comment.content.orNull)
    o.setChangelog(new com.nulabinc.backlogmail.domain.model.issue.Changelog(comment.changelog.map(convertChangelog).asJava))
    o.setCreatedUser(comment.createdUser.map(convertUser(_, None)).orNull)
    o.setCreatedUserId(comment.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(comment.created.toInstant))
    o.setUpdatedUserId(comment.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(comment.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Copies the field name and old and new values, then adds each optional info block only when
   * present. When a block is absent its setter is never called, so the target keeps whatever
   * default it was constructed with.
   */
  def convertChangelog(changelog: model.issue.Changelog): com.nulabinc.backlogmail.domain.model.issue.ChangelogProperty = {
    val o = new com.nulabinc.backlogmail.domain.model.issue.ChangelogProperty()
    o.setField(changelog.field)
    o.setOriginalValue(changelog.originalValue.orNull)
    o.setNewValue(changelog.newValue.orNull)
    // Custom field info becomes an AttributeProperty with the field's id value and type id.
    changelog.customFieldInfo.foreach { attribute =>
      val p = new AttributeProperty
      p.setId(attribute.id.value)
      p.setAttributeTypeId(attribute.typeId)
      o.setAttribute(p)
    }
    // Attachment info keeps only the attachment's id and name.
    changelog.attachmentInfo.foreach { attachment =>
      val a = new AttachmentInfo
      a.setAttachmentId(attachment.id.value)
      a.setAttachmentName(attachment.name)
      o.setAttachmentInfo(a)
    }
    // Commit info copies project, revision and repository type; repository name and ref name are
    // set only when present, so absent ones are left at the default.
    changelog.commitInfo.foreach { commit =>
      val c = new CommitInfo
      c.setProjectId(commit.projectId)
      c.setProjectKey(commit.projectKey)
      c.setRevision(commit.revision)
      c.setRepoType(commit.repoType)
      commit.repoName.foreach(c.setRepoName)
      commit.refname.foreach(c.setRefname)
      o.setCommitInfo(c)
    }
    o
  }

  /**
   * Unlike most converters, only the updated time is set here, and it becomes a plain Date rather
   * than a Timestamp.
   */
  def convertGitRepository(gitRepository: model.git.GitRepository): com.nulabinc.backlogmail.domain.model.git.GitRepository = {
    val o = new com.nulabinc.backlogmail.domain.model.git.GitRepository()
    o.setId(gitRepository.id.value)
    o.setName(gitRepository.name)
    o.setDescription(gitRepository.description.orNull)
    o.setHookUrl(gitRepository.hookUrl.orNull)
    o.setUpdated(Date.from(gitRepository.updated.toInstant))
    o
  }

  /**
   * Wiki content that is absent becomes an empty string instead of null.
   */
  def convertWiki(wiki: model.wiki.Wiki): com.nulabinc.backlogmail.domain.model.wiki.Page = {
    val o = new com.nulabinc.backlogmail.domain.model.wiki.Page()
    o.setId(wiki.id.value)
    o.setName(wiki.name)
    o.setContent(wiki.content.getOrElse(""))
    // Tags are converted with the wiki's project id, because each tag is given its project id by
    // convertTag rather than reading one from the tag.
    o.setPageTags(wiki.tags.map(convertTag(wiki.projectId, _)).asJava)
    o.setCreatedUserId(wiki.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(wiki.created.toInstant))
    o.setUpdatedUserId(wiki.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(wiki.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Pairs the tag's id and name with the project id supplied by the caller.
   */
  def convertTag(projectId: model.project.ProjectId, tag: model.wiki.Tag): com.nulabinc.backlogmail.domain.model.wiki.PageTag = {
    val o = new com.nulabinc.backlogmail.domain.model.wiki.PageTag()
    o.setId(tag.id.value)
    o.setProjectId(projectId.value)
    o.setName(tag.name)
    o
  }

  /**
   * Builds the pull request together with its repository, project, users and optional linked
   * issue. The assignee appears twice on the target, once as a bare id and once as a converted
   * user.
   */
  def convertPullRequest(pullRequest: model.pullrequest.PullRequest,
                         project: model.project.Project,
                         gitRepository: model.git.GitRepository,
                         issue: Option[model.issue.Issue]
                        ): com.nulabinc.backlogmail.domain.model.pullreques.PullRequest = {
    val o = new com.nulabinc.backlogmail.domain.model.pullreques.PullRequest()
    o.setId(pullRequest.id.value)
    o.setProjectId(pullRequest.projectId.value)
    o.setRepositoryId(pullRequest.repositoryId.value)
    o.setNumber(pullRequest.number)
    o.setSummary(pullRequest.summary)
    o.setDescription(pullRequest.description)
    o.setBase(pullRequest.base)
    o.setBranch(pullRequest.branch)
    o.setStatusId(pullRequest.status.id)
    // The assignee id is read from the assignee user object, so both assignee fields are null when
    // no one is assigned.
    o.setAssignerId(pullRequest.assignee.map(_.id.value.asInstanceOf[Integer]).orNull)
    o.setIssueId(pullRequest.issueId.map(_.value.asInstanceOf[Integer]).orNull)
    // Closed and merged times stay null until the pull request has them.
    o.setClosedAt(pullRequest.closedAt.map(t => Date.from(t.toInstant)).orNull)
    o.setMergedAt(pullRequest.mergedAt.map(t => Date.from(t.toInstant)).orNull)
    o.setRepository(convertGitRepository(gitRepository))
    o.setAssigner(pullRequest.assignee.map(convertUser(_, None)).orNull)
    o.setCreatedUser(pullRequest.createdUser.map(convertUser(_, None)).orNull)
    o.setProject(convertProject(project))
    // The linked issue is converted with this pull request's project and an empty attachment list,
    // so its attachments are always empty here.
    o.setIssue(issue.map(convertIssue(_, project, Nil)).orNull)
    o.setCreatedUserId(pullRequest.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(pullRequest.created.toInstant))
    o.setUpdatedUserId(pullRequest.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(pullRequest.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Content is copied directly, as it is not optional here, unlike issue comment content.
   */
  def convertPullRequestComment(comment: model.pullrequest.PullRequestComment): com.nulabinc.backlogmail.domain.model.pullreques.PullRequestComment = {
    val o = new com.nulabinc.backlogmail.domain.model.pullreques.PullRequestComment()
    o.setId(comment.id.value)
    o.setContent(comment.content)
    o.setCreatedUser(comment.createdUser.map(convertUser(_, None)).orNull)
    o.setCreatedUserId(comment.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(comment.created.toInstant))
    o.setUpdatedUserId(comment.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(comment.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * The wiki id becomes the page id on the target; otherwise it mirrors convertAttachment.
   */
  def convertWikiAttachment(attachment: model.wiki.WikiAttachment): com.nulabinc.backlogmail.domain.model.wiki.PageAttachment = {
    val o = new com.nulabinc.backlogmail.domain.model.wiki.PageAttachment()
    o.setId(attachment.id.value)
    o.setPageId(attachment.wikiId.value)
    o.setName(attachment.name)
    o.setSize(attachment.size)
    o.setCreatedUserId(attachment.createdUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(attachment.created.toInstant))
    o.setUpdatedUserId(attachment.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(attachment.updated.toInstant.toEpochMilli))
    o
  }

  /**
   * Mirrors the other attachment converters, except in how the creator id is obtained.
   */
  def convertPullRequestAttachment(attachment: model.pullrequest.PullRequestAttachment): com.nulabinc.backlogmail.domain.model.pullreques.PullRequestAttachment = {
    val o = new com.nulabinc.backlogmail.domain.model.pullreques.PullRequestAttachment()
    o.setId(attachment.id.value)
    o.setPullRequestId(attachment.pullRequestId.value)
    o.setName(attachment.name)
    o.setSize(attachment.size)
    // The creator id is taken from the created user object's id, so it is null whenever that user
    // is absent, while the updater id comes from the plain id field.
    o.setCreatedUserId(attachment.createdUser.map(_.id.value.asInstanceOf[Integer]).orNull)
    o.setCreated(Date.from(attachment.created.toInstant))
    o.setUpdatedUserId(attachment.updatedUserId.map(_.value.asInstanceOf[Integer]).orNull)
    o.setUpdated(new Timestamp(attachment.updated.toInstant.toEpochMilli))
    o
  }

}
