/*
 * Stand-in for the outside mail library's bean of a user's mail settings (not served by any registry; this is not
 * that library): a plain holder with the setters the mail adapter fills.
 */
package com.nulabinc.backlogmail.domain.model.space;

public class Mail {
    private boolean htmlMail;
    private boolean forceUtf8;
    private boolean excludeMailTypeInSubject;

    public void setHtmlMail(boolean htmlMail) {
        this.htmlMail = htmlMail;
    }

    public void setForceUtf8(boolean forceUtf8) {
        this.forceUtf8 = forceUtf8;
    }

    public void setExcludeMailTypeInSubject(boolean excludeMailTypeInSubject) {
        this.excludeMailTypeInSubject = excludeMailTypeInSubject;
    }
}
