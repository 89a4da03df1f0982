package backlog.port.adapter.fulltext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.store.Directory;

/**
 * Deletion policy with a expiration time. If an index commit
 * has been expired and been replaced by an another commit,
 * it will be deleted.
 */
public class ExpirationTimeDeletionPolicy implements IndexDeletionPolicy {

    private final Log logger = LogFactory.getLog(ExpirationTimeDeletionPolicy.class);
    /**
     * fileModified returns milliseconds, and times are compared in seconds.
     */
    private static final double ONE_THOUSAND = 1000d;
    private static final double DEFAULT_EXPIRATION_TIME_SECONDS = 60d * 60d; // 1 hour
    private Directory dir;
    private double expirationTimeSeconds;
    private int numDelete;

    /**
     * Constructor. Default expiration time {@link #DEFAULT_EXPIRATION_TIME_SECONDS} is set.
     */
    public ExpirationTimeDeletionPolicy(Directory dir) {
        this.dir = dir;
        expirationTimeSeconds = DEFAULT_EXPIRATION_TIME_SECONDS;
    }

    /**
     * Constructor. If expirationTimeSeconds is not greater than zero, default expiration time
     * {@link #DEFAULT_EXPIRATION_TIME_SECONDS} is set.
     */
    public ExpirationTimeDeletionPolicy(Directory dir, double expirationTimeSeconds) {
        this.dir = dir;
        if (expirationTimeSeconds > 0d) {
            this.expirationTimeSeconds = expirationTimeSeconds;
        } else {
            this.expirationTimeSeconds = DEFAULT_EXPIRATION_TIME_SECONDS;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.apache.lucene.index.IndexDeletionPolicy#onInit(java.util.List)
     */
    public void onInit(List commits) throws IOException {
        // Applies the same expiry rule to the commits that already exist when the writer opens.
        onCommit(commits);
    }

    /*
     * (non-Javadoc)
     * @see org.apache.lucene.index.IndexDeletionPolicy#onCommit(java.util.List)
     */
    public void onCommit(List commits) throws IOException {
        // Lucene passes commits oldest first, so the last one is the newest, and it is never
        // deleted.
        IndexCommit currentCommit = (IndexCommit)commits.get(commits.size() - 1);
        // Example: the newest commit modified at 10000 s with a 3600 s expiry gives a cutoff of
        // 6400 s, and older commits are deleted.
        double expirationTime = (dir.fileModified(currentCommit.getSegmentsFileName()) / ONE_THOUSAND) - expirationTimeSeconds;
        for (Iterator iter = commits.iterator(); iter.hasNext(); ) {
            IndexCommit commit = (IndexCommit)iter.next();
            double modTime = (dir.fileModified(commit.getSegmentsFileName())) / ONE_THOUSAND;
            // Identity comparison works because currentCommit was taken from this same list.
            if (commit != currentCommit && modTime < expirationTime) {
                if (logger.isDebugEnabled()) {
                    logger.debug("onCommit() delete [" + commit.getSegmentsFileName() + "]");
                }
                commit.delete();
                // The counter accumulates over every onInit and onCommit call and is never reset.
                numDelete += 1;
            }
        }
    }

    /**
     * Returns number of deleted index commit.
     * @return
     */
    public int getNumDelete() {
        return numDelete;
    }

}
