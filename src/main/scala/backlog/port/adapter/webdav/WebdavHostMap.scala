package backlog.port.adapter.webdav

import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration

/**
 * The WebDAV host of each space, from the settings `backlog.webdav.host` and `.port`: one host
 * serves every space.
 */
class WebdavHostMap @Inject() (configuration: BacklogConfiguration) {

  private val webdavHost = {
    val c = configuration.source.getConfig("backlog.webdav")
    WebdavHost(c.getString("host"), c.getInt("port"))
  }

  def get(spaceKey: String): Option[WebdavHost] = Some(webdavHost)
}
