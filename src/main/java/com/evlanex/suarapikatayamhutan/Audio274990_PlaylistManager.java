package com.evlanex.suarapikatayamhutan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService untuk memuat, mengekspan & menyimpan playlist

public class Audio274990_PlaylistManager extends IntentService {

    // Objek playlist
    private static Playlist currentPlaylist = null;

    // Objek dari kelas FileStore, digunakan untuk objek-objek yang berkaitan dengan
    // pembacaan & penulisan file playlist
    private volatile Playlist.FileStore fileStore = null;

    // Objek dari kelas PlaylistExpander, digunakan untuk memperluas playlist
    // dari array-array resource
    private volatile Playlist.PlaylistExpander expander = null;

    // Flag boolean, "true" kalau permintaan pembatalan baru saja dipanggil,
    // dan "false" kalau tidak
    private volatile boolean cancelRequested = false;

    // Status operasi terakhir dari kelas ini
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Konstruktor default, membutuhkan nama thread
    public Audio274990_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio274990_PlaylistManager");
    }

    // Metode "getCurrentPlaylist"
    static Playlist getCurrentPlaylist() {

        // Kembalikan nilai objek "currentPlaylist"
        return currentPlaylist;
    }

    // Metode "loadPlaylist", dengan 2 parameter, yakni sebuah objek
    // dari kelas String sebagai nama file yang akan dibuka &
    // umur terbesar dari suatu playlist dalam milidetik
    // (playlist yang umurnya lebih dari itu = playlist basi)
    private Playlist loadPlaylist(String file, long maxAgeMilliSec) {

        // Inisialisasi sebuah objek dari kelas Playlist
        Playlist playlist = null;

        // Instansiasi objek "fileStore" dari kelas FileStore
        fileStore = new Playlist.FileStore();

        // Pengecekan "fileStore" terhadap null
        if (fileStore != null) {

            // The current time is taken before load, so the time spent reading does not count
            // toward the playlist's age. A maxAgeMilliSec of zero or less turns the age check off.
            // A negative age, meaning a timestamp in the future, counts as stale. Example: saved
            // at 10:00 and loaded at 11:00 the next day gives 90,000,000 ms, which is more than
            // the 86,400,000 ms default, so the status is STALE. If the store reports cancelled or
            // failed, no exception is thrown, the status becomes ERROR_LOADING and null is
            // returned; the caller replaces it with CANCELLED_LOADING for a cancel.
            try {

                // Waktu sistem sekarang
                long currentTimeMillisec = System.currentTimeMillis();

                // Muat file playlist dengan nama "file"
                fileStore.load(this, file);

                // Lanjutkan hanya kalau pemuatan tidak dibatalkan dan tidak gagal
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {

                    // Bentuk statement ini adalah (waktu sistem sekarang, dikurangi oleh
                    // waktu yang tersimpan pada file playlist)
                    // Hasil perhitungan diatas disimpan & ditunjuk oleh variabel "playlistAgeMilliSec"
                    long playlistAgeMilliSec = currentTimeMillisec - fileStore.timestamp;

                    // Pengecekan terhadap waktu maksimum untuk suatu playlist
                    if (maxAgeMilliSec > 0 && (playlistAgeMilliSec < 0 || playlistAgeMilliSec > maxAgeMilliSec)) {

                        // maka, kondisikan "status" sebagai playlist yang "basi"
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Kalau tidak, artinya playlist tersebut belum basi maka
                        // baca isi playlist
                        playlist = fileStore.toPlaylist(this);

                        // Kondisikan "status" sebagai playlist yang "segar"
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {

                // Kalau terjadi FileNotFoundException maka berikan status
                // "NOT_FOUND" yang menyatakan bahwa playlist audio tidak bisa ditemukan
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {

                // Tampilkan jejak pelacakan
                ioe.printStackTrace();

                // Catat bahwa sedang terjadi kesalahan membaca playlist audio
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Kembalikan nilai dari objek "playlist"
        return playlist;
    }

    // Metode statik "readStatus" untuk membaca status terakhir dari kelas PlaylistManager
    // dengan parameter "context"
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Mulai dengan status "UNKNOWN"
        PlaylistStatus outStatus = PlaylistStatus.UNKNOWN;

        // Ambil "Shared Preference" milik PlaylistManager
        SharedPreferences pref = context.getSharedPreferences("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager", MODE_PRIVATE);

        // Kalau "Shared Preferences" ada, dan ada kunci "STATUS" maka berikan statusnya
        if (pref != null && pref.contains("STATUS")) {

            // Berikan status sesuai dari PlaylistStatus berdasar "STATUS"
            outStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        // Kembalikan nilai objek "outStatus"
        return outStatus;
    }

    // Metode "setCurrentPlaylist" dengan parameter "value"
    static void setCurrentPlaylist(Playlist value) {

        // Penugasan "currentPlaylist" untuk "value"
        currentPlaylist = value;
    }

    // Metode "savePlaylist" dengan parameter "fileName"
    // untuk menyimpan playlist dengan nama file "fileName"
    private void savePlaylist(Playlist playlist, String fileName) {

        // Pengecekan "playlist" & "fileName", kalau salah satunya null atau string
        // kosong maka berikan status "ERROR_SAVING"
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // A null or empty name reaches this point from SAVE, or from EXPAND when
            // SAVE_AFTER_EXPANDING was set without a FILENAME extra. The emptiness check there is
            // false for null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {

            // Artinya, parameter "playlist" bukan null dan "fileName" tidak kosong
            // Penugasan status "SAVING"
            setStatus(PlaylistStatus.SAVING);

            // Isi pada "fileStore"
            fileStore = new Playlist.FileStore(playlist);

            // Pengecekan "fileStore" terhadap null
            if (fileStore != null) {

                // FileNotFoundException is an IOException too, so a file that cannot be opened for
                // writing ends up as ERROR_SAVING.
                try {

                    // Tulis playlist ke file "fileName"
                    fileStore.save(this, fileName);

                    // SAVED is stored before the broadcast so that receivers querying the status
                    // see it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistSavedIntent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME",
                            fileName);

                    sendBroadcast(playlistSavedIntent);
                } catch (IOException ioe) {

                    // Lacak jejak eksepsi "IOException"
                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    // Metode "setStatus" dengan parameter "value", untuk menyetel "status" berdasarkan
    // status nilai "value" dari enumerasi
    private void setStatus(PlaylistStatus value) {

        // Penugasan
        status = value;

        // Ini adalah bagian menyimpan status playlist, bukan bagian membaca status playlist
        SharedPreferences pref = getSharedPreferences(
                "com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager", MODE_PRIVATE);

        // Jika "pref" bukan "null" maka ambil objek lain yang direpresentasikan "editor"
        // dari "pref"
        if (pref != null) {

            // Objek & variabel "editor" dari kelas "SharedPreferences.Editor"
            SharedPreferences.Editor editor = pref.edit();

            // Jika "editor" bukan "null"
            if (editor != null) {

                // Simpan "status" dalam representasi string
                editor.putString("STATUS", value.name());
                // commit writes synchronously, so readStatus in another component already sees the
                // new status by the time the following broadcast is delivered.
                editor.commit();
            }
        }
    }

    // Metode "broadcastError" dengan 2 parameter, yakni "filename" untuk berisi nama file
    // dan "playlistID" untuk berisi ID sebuah playlist
    private void broadcastError(String fileName, String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before each call travels with the error, so callers must call
        // setStatus first.
        errorIntent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.STATUS", status.name());

        // Tambahkan parameter "filename" kalau bukan null
        if (fileName != null) {

            // The extra is added only when a name is known, so receivers must allow for it being
            // absent.
            errorIntent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME", fileName);
        }

        // Tambahkan parameter "playlistID" kalau bukan null
        if (playlistId != null) {

            errorIntent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(errorIntent);
    }

    // Metode "isExpanding"
    static boolean isExpanding(ContextWrapper context) {

        // Deklarasi & definisikan sebuah objek dari kelas PlaylistStatus
        PlaylistStatus status = readStatus(context);

        // Kembalikan apakah status sedang "EXPANDING"
        return (status == PlaylistStatus.EXPANDING);
    }

    // Metode "isLoadingOrExpanding"
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        // Deklarasi & definisikan sebuah objek dari kelas PlaylistStatus
        PlaylistStatus status = readStatus(context);

        // Pernyataan bersyarat
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Metode "isSavingOrExpanding" (Hampir mirip dengan metode "isLoadingOrExpanding")
    static boolean isSavingOrExpanding(ContextWrapper context) {

        // Deklarasi & definisikan sebuah objek dari kelas PlaylistStatus
        PlaylistStatus status = readStatus(context);

        // Pernyataan bersyarat
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Metode-metode siklus hidup Service

    @Override
    public void onCreate() {

        // Panggil metode ini dari superclass
        super.onCreate();
    }

    /**
     * A write that is already under way while SAVING is allowed to finish. Reads, or writes under
     * any other status, are cancelled.
     */
    @Override
    public void onDestroy() {

        // Kalau status tidak dalam status menyimpan playlist, karena memodifikasi
        // playlist pada waktu menyimpan akan mengacaukan file playlist
        if (status != PlaylistStatus.SAVING && fileStore != null) {

            // Batalkan pembacaan / penulisan file yang sedang berjalan
            if (fileStore.isReading() || fileStore.isWriting()) {

                fileStore.state = Playlist.FileStore.State.CANCELLED;
            }
        }

        // Kalau "expander" bukan null
        if (expander != null) {

            // Batalkan ekspansi playlist yang sedang berjalan
            if (expander.isStarted() || expander.isRunning()) {

                expander.cancel();
            }
        }

        // Pemanggilan metode "onDestroy" dari superclass
        super.onDestroy();
    }

    /**
     * Runs on the single IntentService worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE never overlap. Each step records its status through setStatus before it broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Cek "intent", saat kosong maka hentikan metode dengan return
        if (intent == null) {
            // An intent is processed only if one was delivered. Without it no status is written
            // and nothing is broadcast.
            return;
        }

        // Variabel "boolean" bernama "saveAfterExpanding" dengan
        // nilai inisial "false"
        boolean saveAfterExpanding = false;

        // Aksi yang diminta oleh "intent"
        String action = intent.getAction();

        // Pernyataan bersyarat "if" ... "else if" ... "else",
        // ditandai dengan sebuah nilai spesifik berupa teks pada "action" untuk
        // menentukan apakah memuat, mengekspan, atau menyimpan playlist

        // Aksi memuat playlist
        if ("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.action.LOAD".equals(action)) {

            // Mulai memuat playlist
            setStatus(PlaylistStatus.LOADING);

            // Deklarasi & definisikan "String fileName"
            String fileName = intent.getStringExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME");

            // Umur maksimum playlist (dalam satuan milidetik), bawaannya 24 jam
            long maxAgeMilliSec = intent.getLongExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // Pengecekan pada "fileName" terhadap "kosongan", baik null maupun ""
            if (fileName == null || "".equals(fileName)) {

                // Berikan status "ERROR_LOADING" dan siarkan galat dengan "fileName" yang salah
                setStatus(PlaylistStatus.ERROR_LOADING);
                // A missing or empty file name fails before any file access, and the error
                // broadcast carries no FILENAME extra when the name is null.
                broadcastError(fileName, null);
            } else {

                // Inisialisasi objek "playlist" dari kelas Playlist dengan menerima metode
                // "loadPlaylist"
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSec);

                // Pengecekan apakah pemuatan atau ekspansi sudah dibatalkan
                if (cancelRequested || (fileStore != null && fileStore.isCancelled() == true) ||
                        (expander != null && expander.isCancelled() == true)) {

                    // Berikan status "CANCELLED_LOADING", ikut serta galat dengan nama file & id
                    // playlist kosong
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Cancellation wins over the load result. A playlist that loaded successfully
                    // is dropped, and currentPlaylist is left unchanged.
                    broadcastError(fileName, null);
                } else {

                    // Pengecekan bersyarat untuk objek "playlist"
                    if (playlist == null) {
                        // playlist tetap kosong

                        // Siarkan dan nyatakan bahwa playlist tidak dimuat disertai nama file
                        Intent playlistNotLoadedIntent = new Intent();
                        // The STATUS extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.setAction("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Tambahkan status sebagai Extra
                        playlistNotLoadedIntent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.STATUS", status.name());

                        playlistNotLoadedIntent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME",
                                fileName);

                        sendBroadcast(playlistNotLoadedIntent);
                    } else {

                        // Kalau objek "playlist" sudah dimuat maka beritahu obyek playlist tersebut
                        if (playlist != null) {

                            // Siarkan dan nyatakan bahwa playlist telah dimuat di fileName
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Simpan objek pada PlaylistManager
                            Audio274990_PlaylistManager.setCurrentPlaylist(playlist);

                            // currentPlaylist was replaced just above, before this broadcast goes
                            // out, so receivers can read it with getCurrentPlaylist.
                            playlistLoadedIntent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME",
                                    fileName);

                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            }

            // Aksi mengekspan playlist
        } else if ("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.action.EXPAND".equals(action)) {

            // Berikan status "EXPANDING" karena mulai ekspan
            setStatus(PlaylistStatus.EXPANDING);

            // Ambil playlist saat ini dan tempatkan sebagai "playlist"
            Playlist playlist = getCurrentPlaylist();

            // EXPAND works only on a playlist already held in currentPlaylist, normally from an
            // earlier LOAD. Without one it reports ERROR_EXPANDING with no file name or id.
            if (playlist != null) {

                // ID playlist yang sedang diekspan
                String playlistID = playlist.id;

                // Dapatkan ID resource array berdasarkan Extra yang ada
                int filesResId = intent.getIntExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // Nama file untuk menyimpan playlist hasil ekspansi
                String fileNameToSave = intent.getStringExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME");

                // Pengecekan nama file & Extra SAVE_AFTER_EXPANDING
                if (!("".equals(fileNameToSave)) &&
                        intent.getBooleanExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {

                    // Menyimpan playlist setelah selesai diekspan
                    saveAfterExpanding = true;
                }

                // Playlist hasil ekspansi
                Playlist playlistToSave = null;

                // Objek "Resources" untuk membaca array-array sumber
                Resources resources = null;

                // Pengecekan permintaan pembatalan
                if (cancelRequested) {

                    // Artinya permintaan pembatalan sudah diajukan, berikan fitur "status" tersebut
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // A cancel that arrived before expansion starts means no expander is created
                    // and no resources are read. Returning here keeps this one cancellation from
                    // being reported again below.
                    broadcastError(null, playlist.id);
                    return;
                } else {

                    // Pengecekan di dalam untuk variabel "playlist"
                    if (playlist != null) {

                        // Cek lagi pada resorsis
                        resources = getResources();
                        if (resources != null) {

                            // A new expander is made for each EXPAND and stored in the volatile
                            // field, so onStartCommand and onDestroy can cancel it from the main
                            // thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            // Pengecekan pada "expander"
                            if (expander != null) {

                                // Deklarasi, inisiasi array "sumberFiles", "sumberTitles",
                                // "sumberDescriptions" dan "sumberTrackTypes"

                                String[] sumberFiles = resources.getStringArray(filesResId);

                                String[] sumberTitles = resources.getStringArray(titlesResId);

                                String[] sumberDescriptions = resources.getStringArray(descriptionsResId);

                                String[] sumberTrackTypes = resources.getStringArray(trackTypesResId);

                                // Salin pengaturan playlist ke "expander"
                                expander.ageMillis = playlist.ageMillis;

                                // These settings are copied before expand runs so that the
                                // expanded playlist keeps the source playlist's options.
                                expander.maxRepeat = playlist.maxRepeat;

                                expander.groupDisplay = playlist.groupDisplay;

                                expander.shuffle = playlist.shuffle;

                                // Ekspan playlist dari kumpulan sumber, lalu bangun playlist barunya
                                playlistToSave = expander.expand(sumberFiles, sumberTitles,
                                        sumberDescriptions, sumberTrackTypes).build();
                            }
                        }
                    }
                }

                // Jika ekspansi dibatalkan maka siarkan pembatalan
                if (expander != null && expander.isCancelled() == true) {

                    // Tandai dan siarkan seolah-olah berdasarkan galat
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Cancellation is checked before the null result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING and not as ERROR_EXPANDING. The id comes
                    // from the source playlist.
                    broadcastError(null, playlistID);
                } else if (playlistToSave == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                } else {

                    // Penyetelan status
                    setStatus(PlaylistStatus.EXPANDED);

                    // The order is EXPANDED, then the broadcast, then the optional save. Status
                    // moves on to SAVING and then SAVED or ERROR_SAVING, and PLAYLIST_EXPANDED has
                    // already gone out even if the save fails.
                    if (playlistToSave != null) {

                        // Siarkan dan nyatakan bahwa playlist telah diekspan
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Simpan objek pada PlaylistManager
                        Audio274990_PlaylistManager.setCurrentPlaylist(playlistToSave);

                        // Carries the id of the newly built playlist, which is now
                        // currentPlaylist.
                        playlistExpandedIntent.putExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.PLAYLIST_ID",
                                playlistToSave.id);

                        sendBroadcast(playlistExpandedIntent);
                    }

                    // Pengecekan pada "saveAfterExpanding" yang bernilai positif
                    if (saveAfterExpanding == true) {

                        // Panggil metode "savePlaylist" dengan argumen playlistToSave dan fileNameToSave
                        savePlaylist(playlistToSave, fileNameToSave);
                    }
                }
            } else {

                // Tidak ada playlist yang bisa diekspan
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.action.SAVE".equals(action)) {

            // SAVE writes whatever currentPlaylist holds. If there is none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String fileNameToSave = intent.getStringExtra("com.evlanex.suarapikatayamhutan.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, fileNameToSave);
        } else {

            // CANCEL still reaches the queue through super.onStartCommand. All of its handling was
            // done in onStartCommand, so nothing remains to do here.
            if ("com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.action.CANCEL".equals(action)) {

                // Pembatalan sudah ditangani di "onStartCommand"
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued. CANCEL is handled here
     * so it takes effect at once instead of waiting behind the intent currently running in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cek "intent" not null, dan ada aksi CANCEL
        if (intent != null && "com.evlanex.suarapikatayamhutan.Audio274990.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // Nyatakan niat untuk membatalkan proses & "cancelRequested"<--"true"
            cancelRequested = true;

            // Batalkan pembacaan / penulisan file
            if (fileStore != null) {

                // The worker thread reads this state through isCancelled after loadPlaylist
                // returns. That is why the LOAD branch reports CANCELLED_LOADING instead of the
                // load result.
                fileStore.state = Playlist.FileStore.State.CANCELLED;
            }

            // Batalkan ekspansi playlist
            if (expander != null) {

                expander.cancel();
            }

            // Stops the service after flagging the cancel. onDestroy then cancels the file store
            // and expander again if they are still active.
            stopSelf();
        }

        // Kembalikan nilai dari metode "onStartCommand" milik superclass
        return super.onStartCommand(intent, flags, startId);
    }
}
