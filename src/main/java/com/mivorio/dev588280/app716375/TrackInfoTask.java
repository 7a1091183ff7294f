package com.mivorio.dev588280.app716375;

import android.os.AsyncTask;

/**
 * A track-info lookup, run off the main thread; its listener hears the result on the main thread,
 * and a cancelled lookup reports nothing.
 */
abstract class TrackInfoTask<Input, Result> extends AsyncTask<Input, Void, Result> {
}
