package backlog.git.rpc;

/**
 * Stand-in of the git RPC driver's (not served) request context: which repository a call is about.
 */
public class Context {
    public String spaceKey;
    public String projectKey;
    public String repoName;
}
