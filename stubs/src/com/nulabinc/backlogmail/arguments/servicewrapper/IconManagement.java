/*
 * Stand-in for the outside mail library's IconManagement (not served by any registry; this is not that
 * library): how the mail sender obtains the URL of a user's icon, large (100 px) or thumbnail. The
 * application implements it (port.adapter.mail.IconManagementOnLocalFile / OnS3).
 */
package com.nulabinc.backlogmail.arguments.servicewrapper;

import java.net.URL;

import com.nulabinc.backlogmail.domain.model.space.User;

public interface IconManagement {

    /** true: use getUserIconUrl(user, large) (remote URLs); false: the form taking a local directory. */
    boolean useS3();

    URL getUserIconUrl(User user, boolean large);

    /** The icon as a URL of a file under dir, a local cache directory. */
    URL getUserIconUrl(User user, boolean large, String dir);
}
