package backlog
package port.adapter.persistence.xml

import javax.xml.parsers.SAXParserFactory
import scala.xml.{ Node, XML }
import domain.model.issue._

private[persistence] object ChangelogXml {
  /**
   * 無効なXML文字を検出する。
   */
  val invalidXmlCharactersRegex =
    "[^\t\r\n\u0020-\uD7FF\uE000-\uFFFD\ud800\udc00-\udbff\udfff]".r

  /**
   * 更新履歴XMLを読み込む。
   */
  def read(sourceXml: String): Seq[Changelog] = {
    val src = invalidXmlCharactersRegex.replaceAllIn(sourceXml, "")
    if (src.isEmpty) {
      Nil
    } else {
      // 外部エンティティ・外部DTDを読み込まないパーサを使う
      val factory = SAXParserFactory.newInstance()
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val xml = XML.withSAXParser(factory.newSAXParser()) loadString src
      val properties = (xml \ "properties" \ "property").theSeq

      properties map { p =>
        Changelog(
          field = (p \ "field").head.text,
          newValue = p \ "newValue" headOption match {
            case Some(node) => Some(node.text)
            case None => None
          },
          originalValue = p \ "originalValue" headOption match {
            case Some(node) => Some(node.text)
            case None => None
          },
          attachmentInfo = p \ "attachmentInfo" headOption match {
            case Some(node) => Some(readAttachment(node))
            case None => None
          },
          customFieldInfo = p \ "attribute" headOption match {
            case Some(node) => Some(readAttribute(node))
            case None => None
          },
          notificationInfo = p \ "notificationInfo" headOption match {
            case Some(node) => Some(readNotification(node))
            case None => None
          },
          commitInfo = p \ "commit" headOption match {
            case Some(node) => Some(readCommit(node))
            case None => None
          }
        )
      }
    }
  }

  private[this] def readAttachment(xml: Node) =
    AttachmentInfo(
      id = AttachmentId((xml \ "attachmentId").head.text.toInt),
      name = (xml \ "attachmentName").head.text
    )

  private[this] def readAttribute(xml: Node) =
    CustomFieldInfo(
      id = domain.model.customfield.definition.CustomFieldId((xml \ "id").head.text.toInt),
      typeId = (xml \ "attributeTypeId").head.text.toInt
    )

  private[this] def readNotification(xml: Node) =
    NotificationInfo(typeText = (xml \ "type").head.text)

  private[this] def readCommit(xml: Node) =
    CommitInfo(
      projectId = (xml \ "projectId").head.text.toInt,
      projectKey = (xml \ "projectKey").head.text,
      repoType = (xml \ "repoType").head.text,
      revision = (xml \ "revision").head.text,
      repoName = xml \ "repoName" headOption match {
        case Some(node) => Some(node.text)
        case None => None
      },
      refname = xml \ "refname" headOption match {
        case Some(node) => Some(node.text)
        case None => None
      }
    )

  /**
   * 更新履歴XMLを返す。
   */
  def write(changelog: Seq[Changelog]): Option[String] =
    if (changelog.nonEmpty) {
      val xml = "<changelog><properties>" +
        changelog.map(x => writeProperty(x)).mkString +
        "</properties>" +
        "</changelog>"
      Some(xml)
    } else None

  def writeProperty(changelog: Changelog): String = {
    <property>
      {
        Seq(<field>{changelog.field}</field>) ++
        (changelog.newValue map { v => <newValue>{v}</newValue> }) ++
        (changelog.originalValue map { v => <originalValue>{v}</originalValue> }) ++
        (changelog.attachmentInfo map writeAttachment) ++
        (changelog.customFieldInfo map writeAttribute) ++
        (changelog.notificationInfo map writeNotification) ++
        (changelog.commitInfo map writeCommit)
      }
    </property>.toString
  }

  private[this] def writeAttachment(info: AttachmentInfo): Node = {
    <attachmentInfo>
      <attachmentId>{info.id}</attachmentId>
      <attachmentName>{info.name}</attachmentName>
    </attachmentInfo>
  }

  private[this] def writeAttribute(info: CustomFieldInfo): Node = {
    <attribute>
      <id>{info.id}</id>
      <attributeTypeId>{info.typeId}</attributeTypeId>
    </attribute>
  }

  private[this] def writeNotification(info: NotificationInfo): Node = {
    <notificationInfo>
      <type>{info.typeText}</type>
    </notificationInfo>
  }

  private[this] def writeCommit(info: CommitInfo): Node = {
    <commit>
      {
        Seq(
          <projectId>{info.projectId}</projectId>,
          <projectKey>{info.projectKey}</projectKey>,
          <repoType>{info.repoType}</repoType>,
          <revision>{info.revision}</revision>
        ) ++
        (info.repoName map { v => <repoName>{v}</repoName> }) ++
        (info.refname map { v => <refname>{v}</refname> })
      }
    </commit>
  }
}
