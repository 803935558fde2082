/*
 * Keeps an in-memory map of downloaded audio files, keyed by source URI, and hands the actual work
 * to other services. Downloads, deletions, cache saves and cache loads are all started with
 * startService, and their outcomes come back as broadcasts that three inner receivers handle.
 * Requests arrive either as onStartCommand actions or as direct calls on the bound service, and
 * results go out as broadcasts under the AudioCache action prefix. Every status change in the map
 * is relayed as a status broadcast and to an optional listener. Switching cache files always saves
 * first and loads the pending file only after the saver reports back.
 */
package com.melmevel.song;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements ServiceHandle by forwarding each query and setter to mCache. When mCache is null,
 * which happens after onDestroy, the queries return neutral values (false, empty string, NONE, an
 * empty item) instead.
 */
public class AudioCacheService extends Service implements ServiceHandle {
    /**
     * Created and registered in onCreate, then unregistered and set to null in onDestroy.
     */
    private FileDownloaderReceiver mReceiver;
    private boolean mSaving;
    /**
     * Name of the cache file whose contents are currently in mCache. It is set only when the
     * loader reports LOADED for the file being loaded; while empty, setPendingFile loads directly
     * instead of saving first.
     */
    private String mLoadedFileName="";
    /**
     * File of the most recent save that was started. saveCache ignores a second request for this
     * same name, and saver broadcasts for any other name are ignored; it resets to empty once its
     * save ends.
     */
    private String mSavingFileName;
    private boolean mLoading;
    /**
     * File of the most recent load that was started. loadCache skips a repeat request for it, and
     * the loader receiver acts only on broadcasts naming it.
     */
    private String mLoadingFileName;
    /**
     * File to load once the current save finishes; empty means no switch is waiting.
     */
    private String mPendingFileName="";
    /**
     * Replaced by the map the loader sends back in the intent, and set to null in onDestroy, which
     * every delegating method checks for.
     */
    private ServiceHandle mCache=new AudioCacheMap();
    /**
     * An optional single listener, called after each status broadcast.
     */
    private StatusListener mStatusListener;
    private final Handler mHandler=new Handler();
    public AudioCacheService() {
    }
    /**
     * On API 33 and later the receiver is registered as not exported, so only this app's own
     * broadcasts reach it; older versions register without that flag.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    /**
     * Sends the status as the enum's name string, so a receiver gets the enum back with
     * Status.valueOf. The relay listener calls this for every status change in the map.
     */
    final void broadcastStatus(String fileName, CacheItem.Status status){
        Intent mIntent=new Intent();
        mIntent.setAction("com.melmevel.song.AudioCache.broadcast.STATUS_CHANGE");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.melmevel.song.extra.STATUS", status.name());
        mIntent.putExtra("com.melmevel.song.extra.FILE", fileName);
        sendBroadcast(mIntent);
    }

    /**
     * A generic error with an empty FILE extra and no message, used when the failing side gave no
     * detail.
     */
    final void broadcastError(){
        Intent mIntent=new Intent();
        mIntent.setAction("com.melmevel.song.AudioCache.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.melmevel.song.extra.FILE", "");
        sendBroadcast(mIntent);
    }
    /**
     * Ignores a blank name, a null map, or a file that is already loading. The result arrives in
     * AudioCacheLoaderReceiver, which replaces mCache. Clearing a matching pending name keeps the
     * saver receiver from starting the same load again.
     */
    final void loadCache(final String fileName){
        if(fileName!=null && fileName.length()>0 && mCache!=null && !fileName.equals(mLoadingFileName)) {
            Intent mLoadIntent=new Intent(this, AudioCacheLoader.class);
            mLoadIntent.putExtra("com.melmevel.song.extra.FILENAME", fileName);
            mLoading=true;
            mLoadingFileName=fileName;
            startService(mLoadIntent);
            if(fileName.equals(mPendingFileName)){
                mPendingFileName="";
            }
        }
    }
    /**
     * The whole map goes to AudioCacheSaver as a parcelable extra, so mCache must really be an
     * AudioCacheMap for the cast to work. The outcome is handled by AudioCacheSaverReceiver, which
     * then starts any pending load.
     */
    private void saveCache(final String fileName){
        if(fileName!=null && fileName.length()>0 && mCache!=null && !fileName.equals(mSavingFileName)) {
            Intent mSaveIntent=new Intent(this, AudioCacheSaver.class);
            mSaveIntent.putExtra("com.melmevel.song.extra.AUDIO_CACHE", (AudioCacheMap)mCache);
            mSaveIntent.putExtra("com.melmevel.song.extra.FILENAME", fileName);
            mSaving=true;
            mSavingFileName=fileName;
            startService(mSaveIntent);
        }
    }
    /**
     * Set Pending Filename, save current cache, and then load pending cache
     */
    public final void setPendingFile(String fileName){
        // Worked example: with "a.dat" loaded, a request for "b.dat" makes it pending and saves
        // "a.dat"; when the saver reports, the receiver calls loadCache("b.dat"). When nothing is
        // loaded yet, the file loads at once. Asking for the file already loaded just clears the
        // pending name, and an empty name is ignored.
        if(fileName.length()>0) {
            if (mLoadedFileName == null || mLoadedFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(mLoadedFileName)){
                mPendingFileName=fileName;
                saveCache(mLoadedFileName);
            }else{
                mPendingFileName="";
            }
        }
    }
    /**
     * Returns true whenever the URI is in the map as cached, even though the file is deleted later
     * by the task; the real outcome arrives as a DELETED or ERROR broadcast. Returns false for a
     * blank URI, a null map, unavailable storage, or an entry that is not cached.
     */
    public final boolean deleteCachedFile(final String fromUri){
        if(mCache!=null && fromUri!=null && fromUri.length()>0 && CacheSettings.isStorageAvailable()){
            if(mCache.isCached(fromUri)){
                final String toPath=mCache.getFilePath(fromUri);
                if(toPath!=null && toPath.length()>0) {
                    // If the file is already gone from disk, the entry is reset right away and no
                    // DELETED broadcast is sent.
                    if((new File(toPath)).exists()) {
                        DeleteFileTask mDeleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                // Resetting the entry to not downloaded and READY means a later
                                // download call fetches the file again instead of reporting it as
                                // already cached.
                                if (success) {
                                    mCache.setDownloaded(fromUri, false);
                                    mCache.setStatus(fromUri, CacheItem.Status.READY);
                                    Intent mIntent=new Intent();
                                    mIntent.setAction("com.melmevel.song.AudioCache.broadcast.DELETED");
                                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    mIntent.putExtra("com.melmevel.song.extra.FROM_URI", fromUri);
                                    mIntent.putExtra("com.melmevel.song.extra.TO_PATH", toPath);
                                    sendBroadcast(mIntent);
                                } else {
                                    // The error message is built from a string resource with the
                                    // file path filled in.
                                    String errorMessage=getString(R.string.unable_to_delete_file, toPath);
                                    Intent mIntent=new Intent();
                                    mIntent.setAction("com.melmevel.song.AudioCache.broadcast.ERROR");
                                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    mIntent.putExtra("com.melmevel.song.extra.ERROR_MESSAGE", errorMessage);
                                    mIntent.putExtra("com.melmevel.song.extra.FILE", fromUri);
                                    sendBroadcast(mIntent);
                                }
                            }
                        });
                        mDeleteTask.execute(toPath);
                    }else{
                        mCache.setDownloaded(fromUri, false);
                        mCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
            }else{
                return false;
            }
            return true;
        }
        return false;
    }
    /**
     * Used for both saver and loader cancellations, which are told apart only by the file name
     * sent.
     */
    final void broadcastCancelled(String fileName){
        Intent mIntent=new Intent();
        mIntent.setAction("com.melmevel.song.AudioCache.broadcast.CANCELLED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.melmevel.song.extra.FILENAME", fileName);
        sendBroadcast(mIntent);
    }
    /**
     * Only an item in DOWNLOADING gets a CANCEL action sent to FileDownloader; any other status
     * does nothing here. The item only becomes CANCELLED once FileDownloaderReceiver gets the
     * downloader's own CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri){
        if (mCache!=null && fromUri!=null && fromUri.length()>0){
            CacheItem.Status mStatus=mCache.getStatus(fromUri);
            if(mStatus!=CacheItem.Status.QUEUED){
                if(mStatus==CacheItem.Status.DOWNLOADING){
                    Intent cancelIntent=new Intent("com.melmevel.song.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.melmevel.song.extra.FROM_URI", fromUri);
                    startService(cancelIntent);
                }
            }
        }
    }
    /**
     * Returns true either when it reports a cached file that still exists or when it starts a
     * download. Returns false for a blank URI, a null map, or unavailable storage. Example: with
     * overwrite false and the entry cached but its file deleted outside the app, the existence
     * check fails and the file is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean startPlay){
        if (mCache!=null && fromUri!=null && fromUri.length()>0){
            String toPath;
            if(!overwrite && mCache.isCached(fromUri)){
                toPath=mCache.getFilePath(fromUri);
                if((new File(toPath)).exists()){
                    mCache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent mIntent=new Intent();
                    mIntent.setAction("com.melmevel.song.AudioCache.broadcast.ALREADY_IN_CACHE");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("com.melmevel.song.extra.FROM_URI", fromUri);
                    mIntent.putExtra("com.melmevel.song.extra.TO_PATH", toPath);
                    mIntent.putExtra("com.melmevel.song.extra.AUTOPLAY", startPlay);
                    sendBroadcast(mIntent);
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable()) {

                // The item is marked QUEUED before the downloader starts, and the downloader's
                // DOWNLOADING broadcast moves it on from there.
                mCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                (new File(mCache.getCachePath())).mkdirs();
                // A fresh path is created and stored in the map first, and the TO_PATH extra is
                // then read back from the map, so the entry and the downloader use the same path.
                toPath=mCache.createFilePath(fromUri);
                mCache.setFilePath(fromUri, toPath);
                Intent mIntent = new Intent(this, FileDownloader.class);
                mIntent.putExtra("com.melmevel.song.extra.FROM_URI", fromUri);
                mIntent.putExtra("com.melmevel.song.extra.TO_PATH", mCache.getFilePath(fromUri));
                mIntent.putExtra("com.melmevel.song.extra.ACCEPT_HEADER", "audio/*");
                mIntent.putExtra("com.melmevel.song.extra.AUTOPLAY", startPlay);
                mIntent.putExtra("com.melmevel.song.extra.OVERWRITE", false);
                ArrayList<String> mUnacceptableTypes=new ArrayList<>();
                mUnacceptableTypes.add("text/html");
                mIntent.putStringArrayListExtra("com.melmevel.song.extra.UNACCEPTABLE_MIME_TYPES", mUnacceptableTypes);
                startService(mIntent);
                return true;
            }
        }
        return false;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance so bound clients can reach its public methods.
        return (new BinderWrapper<AudioCacheService>(this));
    }

    @Override
    public void onCreate() {
        // A fresh map is made whenever the field is null or the shared EMPTY instance, so the
        // listener below is never set on EMPTY.
        if(mCache==null || mCache==AudioCacheMap.EMPTY) {
            mCache=new AudioCacheMap();
        }
        // This relay turns each status change into a status broadcast and then notifies
        // mStatusListener. AudioCacheLoaderReceiver attaches the same relay again to every map it
        // loads.
        mCache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.Status status) {
                broadcastStatus(uri, status);
                if(mStatusListener!=null){
                    mStatusListener.onStatusChanged(uri, status );
                }
            }
        });
        // Each of the three receivers is created and registered only while its field is null.
        // Registering the saver and loader receivers also resets their in-flight state.
        if (mReceiver==null) {
            IntentFilter mFilter=new IntentFilter("com.melmevel.song.FileDownloader.broadcast.DOWNLOADED");
            mFilter.addAction("com.melmevel.song.FileDownloader.broadcast.DOWNLOADING");
            mFilter.addAction("com.melmevel.song.FileDownloader.broadcast.CANCELLED");
            mFilter.addAction("com.melmevel.song.FileDownloader.broadcast.ERROR");

            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mReceiver=new FileDownloaderReceiver();
            if(mReceiver!=null){
                registerPrivateReceiver(mReceiver, mFilter);
            }
        }
        if (mSaverReceiver==null) {
            IntentFilter mFilter=new IntentFilter("com.melmevel.song.AudioCacheSaver.broadcast.SAVED");
            mFilter.addAction("com.melmevel.song.AudioCacheSaver.broadcast.CANCELLED");
            mFilter.addAction("com.melmevel.song.AudioCacheSaver.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSaverReceiver=new AudioCacheSaverReceiver();
            if(mSaverReceiver!=null){
                registerPrivateReceiver(mSaverReceiver, mFilter);
                mSaving=false;
                mSavingFileName="";
            }
        }
        if (mLoaderReceiver==null) {
            IntentFilter mFilter=new IntentFilter("com.melmevel.song.AudioCacheLoader.broadcast.LOADED");
            mFilter.addAction("com.melmevel.song.AudioCacheLoader.broadcast.CANCELLED");
            mFilter.addAction("com.melmevel.song.AudioCacheLoader.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mLoaderReceiver=new AudioCacheLoaderReceiver();
            if(mLoaderReceiver!=null){
                registerPrivateReceiver(mLoaderReceiver, mFilter);
                mLoading=false;
                mLoadingFileName="";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the results of the final save started below are not
        // handled by this service.
        if (mReceiver!=null) {
            unregisterReceiver(mReceiver);
            mReceiver=null;
        }
        if (mSaverReceiver!=null) {
            unregisterReceiver(mSaverReceiver);
            mSaverReceiver=null;
            mSaving=false;
            mSavingFileName="";
        }
        if (mLoaderReceiver!=null) {
            unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver=null;
            mLoading=false;
            mLoadingFileName="";
        }
        // This must run before mCache is set to null, because saveCache skips a null map. It does
        // nothing if no file was ever loaded.
        saveCache(mLoadedFileName);
        if(mCache!=null){
            mCache.setStatusListener(null);
        }
        mCache=null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE
        // fall back to a default file name when none is given.
        String action = intent.getAction();
        if (action.equals("com.melmevel.song.AudioCache.action.START")) {
            //noop
        } else if (action.equals("com.melmevel.song.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.melmevel.song.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.melmevel.song_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.melmevel.song.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.melmevel.song.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.melmevel.song_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.melmevel.song.AudioCache.action.SET_ITEM")) {
            //noop
        } else if (action.equals("com.melmevel.song.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.melmevel.song.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melmevel.song.extra.OVERWRITE", false);
            boolean startPlay = intent.getBooleanExtra("com.melmevel.song.extra.AUTOPLAY", false);
            download(fromUri, overwrite, startPlay);
        } else if (action.equals("com.melmevel.song.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.melmevel.song.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
    @Override
    public final boolean contains(String key) {
        if(mCache!=null) {
            return mCache.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if(mCache!=null) {
            return mCache.isCached(key);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    @Override
    public final CacheItem getItem(String key) {
        if(mCache!=null) {
            return mCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final CacheItem.Status getStatus(String key) {

        if(mCache!=null) {
            return mCache.getStatus(key);
        }
        return CacheItem.Status.NONE;
    }
    @Override
    public final String getFilePath(String key) {

        if(mCache!=null) {
            return mCache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getFileName(String key) {

        if(mCache!=null) {
            return mCache.getFileName(key);
        }
        return "";
    }

    /**
     * Only one listener is kept; setting another replaces it, and null removes it.
     */
    @Override
    public final void setStatusListener(StatusListener l) {
        mStatusListener=l;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if(mCache!=null) {
            mCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {

        if(mCache!=null) {
            mCache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {

        if(mCache!=null) {
            mCache.setStatus(key, status);
        }
    }

    @Override
    public final void setFilePath(String key, String path) {

        if(mCache!=null) {
            mCache.setFilePath(key, path);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean isDownloaded) {

        if(mCache!=null) {
            mCache.setDownloaded(key, isDownloaded);
        }
    }

    /**
     * Both path methods return an empty string when there is no map, so callers should treat an
     * empty result as unusable.
     */
    @Override
    public final String getCachePath() {
        if(mCache!=null) {
            return mCache.getCachePath();
        }
        return "";
    }

    @Override
    public final String createFilePath(String filename) {

        if(mCache!=null) {
            return mCache.createFilePath(filename);
        }
        return "";
    }
    /**
     * Maps the downloader's broadcasts onto entry statuses and repeats the DOWNLOADING, DOWNLOADED
     * and ERROR outcomes under the AudioCache prefix. A URI missing from the current map is
     * ignored, for example after a load has replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if("com.melmevel.song.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri=intent.getStringExtra("com.melmevel.song.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && mCache.contains(fromUri) ){
                    final String toPath=intent.getStringExtra("com.melmevel.song.extra.TO_PATH");
                    mCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent mIntent=new Intent();
                    mIntent.setAction("com.melmevel.song.AudioCache.broadcast.DOWNLOADING");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("com.melmevel.song.extra.FROM_URI", fromUri);
                    mIntent.putExtra("com.melmevel.song.extra.TO_PATH", toPath);
                    sendBroadcast(mIntent);
                }
            }
            if("com.melmevel.song.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUri=intent.getStringExtra("com.melmevel.song.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && mCache.contains(fromUri)){
                    final String toPath=intent.getStringExtra("com.melmevel.song.extra.TO_PATH");
                    // AUTOPLAY is passed back from the downloader's broadcast, so the listener
                    // knows whether playback should start.
                    mCache.setDownloaded(fromUri, true);
                    mCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean startPlay=intent.getBooleanExtra("com.melmevel.song.extra.AUTOPLAY", false);
                    Intent mIntent=new Intent();
                    mIntent.setAction("com.melmevel.song.AudioCache.broadcast.DOWNLOADED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("com.melmevel.song.extra.FROM_URI", fromUri);
                    mIntent.putExtra("com.melmevel.song.extra.TO_PATH", toPath);
                    mIntent.putExtra("com.melmevel.song.extra.AUTOPLAY", startPlay);
                    sendBroadcast(mIntent);
                }
            }else if("com.melmevel.song.FileDownloader.broadcast.CANCELLED".equals(action)){//download cancelled
                String fromUri=intent.getStringExtra("com.melmevel.song.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && mCache.contains(fromUri)){
                    mCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }else if("com.melmevel.song.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri=intent.getStringExtra("com.melmevel.song.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 && mCache.contains(fromUri)){
                    mCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // An error with a message is forwarded along with the URI; otherwise the
                    // generic error broadcast goes out, with an empty FILE extra.
                    String errorMessage=intent.getStringExtra("com.melmevel.song.extra.ERROR_MESSAGE");
                    if(errorMessage!=null && errorMessage.length()>0){
                        Intent mIntent=new Intent();
                        mIntent.setAction("com.melmevel.song.AudioCache.broadcast.ERROR");
                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        mIntent.putExtra("com.melmevel.song.extra.ERROR_MESSAGE", errorMessage);
                        mIntent.putExtra("com.melmevel.song.extra.FILE", fromUri);
                        sendBroadcast(mIntent);
                    }else{
                        broadcastError();
                    }

                }
            }
        }
    }
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private AudioCacheSaverReceiver mSaverReceiver;
    /**
     * Each of the three save outcomes ends the save and then starts the pending load. A file
     * switch therefore still goes ahead when the save fails or is cancelled, and the loaded map
     * replaces the unsaved one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if("com.melmevel.song.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String fileName=intent.getStringExtra("com.melmevel.song.extra.FILENAME");
                if(fileName!=null && fileName.equals(mSavingFileName) ){
                    Intent mIntent=new Intent();
                    mIntent.setAction("com.melmevel.song.AudioCache.broadcast.SAVED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("com.melmevel.song.extra.FILENAME", fileName);
                    sendBroadcast(mIntent);
                    mSaving=false;
                    mSavingFileName="";
                    if(mPendingFileName !=null && mPendingFileName.length()>0){
                        // loadCache already clears a pending name that matches; the line after
                        // clears it in every case, so it cannot be loaded twice.
                        loadCache(mPendingFileName);
                        mPendingFileName="";
                    }
                }
            }else if("com.melmevel.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)){//save cancelled
                String fileName=intent.getStringExtra("com.melmevel.song.extra.FILENAME");
                if(fileName!=null && fileName.equals(mSavingFileName)){
                    broadcastCancelled(fileName);
                    mSaving=false;
                    mSavingFileName="";
                    if(mPendingFileName !=null && mPendingFileName.length()>0){
                        loadCache(mPendingFileName);
                        mPendingFileName="";
                    }
                }
            }else if("com.melmevel.song.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String fileName=intent.getStringExtra("com.melmevel.song.extra.FILENAME");
                if(fileName!=null && fileName.equals(mSavingFileName)){
                    broadcastError();
                    mSaving=false;
                    mSavingFileName="";
                    if(mPendingFileName !=null && mPendingFileName.length()>0){
                        loadCache(mPendingFileName);
                        mPendingFileName="";
                    }

                }
            }
        }
    }
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private AudioCacheLoaderReceiver mLoaderReceiver;
    /**
     * On LOADED, the map is swapped for the one sent in the intent. On CANCELLED or ERROR, the
     * current map and mLoadedFileName stay as they were and only the loading state is cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if("com.melmevel.song.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String fileName=intent.getStringExtra("com.melmevel.song.extra.FILENAME");
                if(fileName!=null && fileName.equals(mLoadingFileName)){
                    mLoadedFileName=fileName;
                    // The old map is dropped whole, with no merging, so status changes made to it
                    // since the save started are lost.
                    mCache=(AudioCacheMap)intent.getParcelableExtra("com.melmevel.song.extra.AUDIO_CACHE");
                    if(fileName.equals(mPendingFileName)){
                        mPendingFileName="";
                    }
                    // The loaded map arrives without the relay listener that onCreate set, so it
                    // is attached here; without it, status changes to the new map would produce no
                    // broadcasts.
                    mCache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.Status status) {
                            broadcastStatus(uri, status);
                            if(mStatusListener!=null){
                                mStatusListener.onStatusChanged(uri, status );
                            }
                        }
                    });
                    Intent mIntent=new Intent();
                    mIntent.setAction("com.melmevel.song.AudioCache.broadcast.LOADED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("com.melmevel.song.extra.FILENAME", fileName);
                    sendBroadcast(mIntent);
                    // The loading state is cleared only after the LOADED broadcast has gone out.
                    mLoading=false;
                    mLoadingFileName="";
                }
            }else if("com.melmevel.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String fileName=intent.getStringExtra("com.melmevel.song.extra.FILENAME");
                if(fileName!=null && fileName.equals(mLoadingFileName)){
                    broadcastCancelled(fileName);
                    mLoading=false;
                    mLoadingFileName="";
                }
            }else if("com.melmevel.song.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String fileName=intent.getStringExtra("com.melmevel.song.extra.FILENAME");
                if(fileName!=null && fileName.equals(mLoadingFileName)){
                    broadcastError();
                    mLoading=false;
                    mLoadingFileName="";
                }
            }
        }
    }
}
