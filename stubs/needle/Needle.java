// Stand-in for the Needle library (not served): onBackgroundThread() hands out an executor
// that runs UiRelatedTasks on background threads.
package needle;

public final class Needle {

    private static final BackgroundThreadExecutor BACKGROUND = new BackgroundThreadExecutor();

    private Needle() {
    }

    public static BackgroundThreadExecutor onBackgroundThread() {
        return BACKGROUND;
    }
}
