package com.melmevel.song;

import android.os.AsyncTask;

/**
 * A track-info lookup run on a worker thread. The screens keep the running one in one field, so
 * that closing the progress dialog or the screen cancels it; a cancelled lookup does not call back.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {
}
