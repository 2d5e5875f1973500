package jp.ralrerel.curling;

/**
 * Holds the one lock that drawing and touch dispatch share, so a touch never draws into a half
 * drawn update.
 */
class SyncLock
{
	public static final Object lock = new Object();
}
