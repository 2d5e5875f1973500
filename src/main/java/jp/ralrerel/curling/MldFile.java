package jp.ralrerel.curling;

/**
 * A sound named by its file name (Hit.mld), played through an Overlay channel once use() has
 * loaded it.
 */
class MldFile
{
	private final int resourceId;
	int soundId;

	MldFile(int resourceId)
	{
		this.resourceId = resourceId;
	}

	/**
	 * Loads the sound into the channels' SoundPool; it plays once loading has finished.
	 */
	public void use()
	{
		soundId = Overlay.pool.load(CurlingView.appContext, resourceId, 1);
	}
}
