package com.tencent.tcgsdk.api;

/**
 * Game archive (save) events.
 */
public interface IGameArchive {
    /**
     * Progress of loading and saving a game archive.
     */
    interface IArchiveListener {
        /**
         * loadedSize counts up towards archiveSize as the load proceeds.
         */
        void onLoadGameArchive(int status, String userId, String gameId, String name, String url,
                               String saveType, String categoryId, long archiveSize, long loadedSize);

        /**
         * savedSize counts towards archiveSize in the same way, and md5 identifies the saved
         * archive.
         */
        void onSaveGameArchive(int status, String userId, String gameId, String name, String md5,
                               String saveType, String categoryId, long archiveSize, long savedSize);
    }
}
