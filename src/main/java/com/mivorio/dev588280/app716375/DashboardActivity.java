package com.mivorio.dev588280.app716375;

/**
 * Base of the dashboard screens; it adds nothing to MivorioActivity in this build.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
