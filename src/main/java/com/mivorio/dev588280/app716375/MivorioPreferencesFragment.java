/*
 * Preferences fragment whose final onCreatePreferences adds no preferences, so subclasses cannot
 * supply any there.
 */
package com.mivorio.dev588280.app716375;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}
}
