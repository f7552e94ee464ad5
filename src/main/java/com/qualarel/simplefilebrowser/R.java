package com.qualarel.simplefilebrowser;

public final class R
{
	private R()
	{
	}
}
