/*
 * Abstract base for list screens: a MivorioActivity that also receives adapter item clicks.
 */
package com.mivorio.dev588280.app716375;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
