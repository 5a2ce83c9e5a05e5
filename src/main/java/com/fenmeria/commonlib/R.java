package com.fenmeria.commonlib;

public final class R {
    public static final class string {
        public final static int customization_com_fenmeria_settingsstoragelib_Settings = 2131165555;
        public final static int customization_com_fenmeria_settingsstoragelib_SettingsProvisioner = 2131165556;
    }
}
