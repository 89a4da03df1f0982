package backlog.domain.model.config

/**
 * Full-text indexes: the Solr host ("host:port"), the Lucene index folder, how long replaced
 * index commits are kept and how often an index is optimized.
 */
case class IndexingConfiguration(solrHost: String,
                                 luceneIndexHome: String,
                                 expirationTimeSeconds: Double,
                                 optimizePeriodSec: Long)
