/*
 * Holds four string resource ids as blank finals, each assigned once in the static block when the
 * class initializes.
 */
package app.resources;

/**
 * String resource ids.
 */
public final class SyncStatusResources {

	public final static int
		logger_found;
	public final static int
		logger_not_found;
	public final static int
		sync_completed;
	public final static int
		sync_failed;

	static {
		logger_found = 2131755008;
		logger_not_found = 2131755009;
		sync_completed = 2131755010;
		sync_failed = 2131755011;
	}
}
