package com.fenmeria.supra.ui;

import android.support.v4.preference.PreferenceFragment;

/**
 * Target of the advanced settings' "acme_pref_select" entry, which no preference carries yet. It
 * has no settings of its own, so it shows an empty screen.
 */
public class AcmeSettingsFragment extends PreferenceFragment {
}
