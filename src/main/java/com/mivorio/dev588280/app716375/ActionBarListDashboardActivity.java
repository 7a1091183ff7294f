/*
 * Abstract base that adds handling of adapter item clicks to DashboardActivity for subclasses.
 */
package com.mivorio.dev588280.app716375;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
