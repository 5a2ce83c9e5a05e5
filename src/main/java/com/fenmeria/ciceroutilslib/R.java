package com.fenmeria.ciceroutilslib;

public final class R
{
	public static final class string
	{
		public static final int customization_com_fenmeria_settingsstoragelib_Settings = 2131165555;
		public static final int customization_com_fenmeria_settingsstoragelib_SettingsProvisioner = 2131165556;
	}

}
