package backlog.git.rpc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the git RPC driver (not served), with only the members the application calls. Each
 * call is one line over a new TCP connection to the git RPC server (stubs/gitrpc/server.py):
 * the method name and its arguments separated by tabs; the answer is "OK" and one line per value
 * up to a line ".", or "ERR message", thrown as an IllegalStateException.
 */
public class GitRPCClient {

    private final String host;
    private final int port;

    public GitRPCClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public RPC getRPC() {
        return new RPC();
    }

    /** The calls of the server. */
    public class RPC {

        /** The names of the repository's branches. */
        public List<String> getBranches(Context ctx) {
            return call("getBranches", ctx.spaceKey, ctx.projectKey, ctx.repoName);
        }

        /**
         * Makes refs/pull/{number}/head a symbolic ref to the branch; false when the branch does
         * not exist.
         */
        public boolean createSymbolicRef(Context ctx, int number, String branch) {
            return Boolean.parseBoolean(call("createSymbolicRef", ctx.spaceKey, ctx.projectKey, ctx.repoName,
                    String.valueOf(number), branch).get(0));
        }
    }

    private List<String> call(String method, String... args) {
        try (Socket socket = new Socket(host, port)) {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(method + "\t" + String.join("\t", args) + "\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String status = in.readLine();
            if (status == null || !status.equals("OK")) {
                throw new IllegalStateException("git RPC " + method + ": " + status);
            }
            List<String> values = new ArrayList<>();
            for (String line = in.readLine(); line != null && !line.equals("."); line = in.readLine()) {
                values.add(line);
            }
            return values;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
