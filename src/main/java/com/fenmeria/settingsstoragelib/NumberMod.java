package com.fenmeria.settingsstoragelib;

/**
 * A dialled Number the engine rewrites to Mod.
 */
public class NumberMod
{
	public String Number;
	public String Mod;
}
