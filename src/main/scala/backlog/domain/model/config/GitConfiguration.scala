package backlog.domain.model.config

/**
 * Where the git RPC service listens.
 */
case class GitConfiguration(host: String, rpcPort: Int)
