package backlog.port.adapter.webdav

/** Where a space's WebDAV server (and its project API) listens. */
case class WebdavHost(host: String, port: Int)
