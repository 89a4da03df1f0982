package jp.co.nulab.account.client.core;

/** Stand-in (not served): a call to the account server that failed or was refused. */
public class NulabAccountException extends RuntimeException {
    public NulabAccountException(String message, Throwable cause) {
        super(message, cause);
    }
}
