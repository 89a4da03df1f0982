/*
 * Stand-in for the outside mail library's AssetSupport (not served by any registry; this is not that
 * library): where static assets (emoticon and emoji images) are served from, to build absolute URLs.
 */
package com.nulabinc.backlogmail.sender;

public class AssetSupport {
    private final String cdnUrl;
    private final String cdnDir;
    private final String contextPath;

    /**
     * @param cdnUrl      base URL of the asset server; empty or null serves the assets from the
     *                    application's context path
     * @param cdnDir      directory of the assets under that base (may be empty)
     * @param contextPath the application's context path ("" for the root)
     */
    public AssetSupport(String cdnUrl, String cdnDir, String contextPath) {
        this.cdnUrl = cdnUrl == null ? "" : cdnUrl;
        this.cdnDir = cdnDir == null ? "" : cdnDir;
        this.contextPath = contextPath == null ? "" : contextPath;
    }

    /** The URL of an asset, given by its path relative to the asset directory (e.g. "images/x.png"). */
    public String url(String path) {
        StringBuilder url = new StringBuilder(trim(cdnUrl.isEmpty() ? contextPath : cdnUrl));
        if (!trim(cdnDir).isEmpty()) {
            url.append('/').append(trim(cdnDir).replaceAll("^/+", ""));
        }
        return url.append('/').append(path.replaceAll("^/+", "")).toString();
    }

    private static String trim(String s) {
        return s.replaceAll("/+$", "");
    }
}
