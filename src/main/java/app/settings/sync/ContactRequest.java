package app.settings.sync;

/**
 * handleLinkStatus reports only PROGRESS, SUCCESS and FAILURE from these values.
 */
public enum ContactRequest {

    /** operation is still in progress */
    PROGRESS,
    /** device found */
    FOUND,
    /** operation has completed successfully */
    SUCCESS,
    /** operation has failed to complete */
    FAILURE,
    /** wake up time */
    WAKEUP,
    ;

}
