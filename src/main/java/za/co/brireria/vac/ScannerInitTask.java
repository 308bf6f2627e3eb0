package za.co.brireria.vac;

/** Sets the Biomini screen's reader up again once the powered reader has had time to enumerate. */
class ScannerInitTask implements Runnable {

    private final BiominiInitActivity activity;

    ScannerInitTask(BiominiInitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs on whatever thread posts it and holds the screen until then.
        activity.resetScanner();
    }
}
