/*
 * Callback that receives progress as amounts and a percentage.
 */
package app.messenger;

interface ProgressListener {
    /**
     * 진행상황을 알리는 메소드(양,전체량,백분율)
     */
    void onProgress(long progressSize, long totalSize, float percent);
}
