package backlog.domain.model.config

/**
 * S3 storage: endpoint, buckets, the key prefix and URL of CDN-served icons (cdnIconUrl "" means
 * none), and whether pull request attachments and space/project/user icons are kept there.
 */
case class S3Configuration(endpoint: String,
                           publicBucketName: String,
                           privateBucketName: String,
                           cdnRoot: String,
                           cdnIconUrl: String,
                           pullRequestAttachmentEnable: Boolean,
                           spaceRelationIconEnable: Boolean)
