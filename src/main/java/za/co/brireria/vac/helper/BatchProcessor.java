package za.co.brireria.vac.helper;

import java.util.List;

/**
 * Hands a list to a callback in consecutive batches of at most BATCH_SIZE items.
 */
public class BatchProcessor<T> {
    public static final int BATCH_SIZE = 100;

    public interface BatchCallback<T> {
        void onBatch(List<T> batchItems, int batchNumber, int totalBatches);
    }

    public void processInBatches(List<T> items, BatchCallback<T> callback) {
        // Rounds up: 250 items make 3 batches of 100, 100 and 50. An empty list makes none, and
        // the callback is never called.
        int totalBatches = (items.size() + BATCH_SIZE - 1) / BATCH_SIZE;
        for (int i = 0; i < totalBatches; i++) {
            // Each batch is a subList view, so the list must not change size while a batch is in
            // use.
            callback.onBatch(items.subList(i * BATCH_SIZE, Math.min(items.size(), (i + 1) * BATCH_SIZE)), i + 1, totalBatches);
        }
    }
}
