/*
 * Lists the four states a download can report to its listener.
 */
package app.download;

public enum DownloadStatus {
    SUCCESS, FAILURE, IN_PROGRESS, ABORTED
}
