package com.fenmeria.settingsstoragelib;

/**
 * A number the engine refuses. MatchType 1 matches Match as a prefix, any other value the whole
 * number.
 */
public class BlockedNumber
{
	public int MatchType;
	public String Match;
}
