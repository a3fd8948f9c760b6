/*
 * Keeps one batch id per batch name so that all tests naming the same batch join it. getBatch
 * creates a fresh BatchInfo, records its id the first time a name is seen and replaces the id with
 * the recorded one on later calls; both methods are synchronized.
 */
package unnamed;

import com.applitools.eyes.BatchInfo;

import java.util.HashMap;

public class BatchesHandler {
    private static BatchesHandler batchesHandler = null;

    /**
     * Batch name to the id first generated for it.
     */
    private HashMap<String, String> batches = new HashMap<>();

    public synchronized static BatchesHandler getInstance() {
        if (batchesHandler == null) {
            batchesHandler = new BatchesHandler();
        }

        return batchesHandler;
    }

    public BatchesHandler() {
        this.batches = new HashMap<String, String>();
    }

    public synchronized BatchInfo getBatch(String batchName) {
        BatchInfo batchInfo = new BatchInfo(batchName);

        // Example: the first call for "nightly" stores the new id, and a second call for "nightly"
        // returns a BatchInfo carrying that same id.
        if (!batches.containsKey(batchName)) {
            batches.put(batchName, batchInfo.getId());
        } else {
            batchInfo.setId(batches.get(batchName));
        }
        return batchInfo;
    }
}
