package com.nortalix.bsplayeran;

// Stand-in for the player's background core (the playback engine, not part of this screen):
// it runs from its creation until release().
public class BSPbgcore
{
	private static BSPbgcore instance;

	public BSPbgcore()
	{
		instance = this;
	}

	public static boolean isRunning()
	{
		return instance != null;
	}

	public static BSPbgcore getInstance()
	{
		return instance;
	}

	public void release()
	{
		instance = null;
	}
}
