/*
 * A plain data holder for one download task, with each field mapped to the same-named column of
 * the tasksmanager table, which TasksManager reads and writes field by field. Setters do no
 * checking, and TasksManager.addTask overwrites id from url and path, so an id set earlier does
 * not last.
 */
package com.dorriria.appbox.down;

/**
 * 一个游戏的下载任务：gameId 是任务的唯一键，id 是 FileDownloader 的任务 id(由 url 与保存路径生成)
 */
public class TasksManagerModel implements BaseGameDownModel {
    private int id;
    private String gameId;
    private String gameName;
    private String gameIcon;
    private String url;
    /**
     * The final apk file; FileDownloader writes to a temp path derived from it until the download
     * finishes.
     */
    private String path;
    private String gameType;
    private String downcnt;
    /**
     * Stored as an integer column; only 1 means wifi-only, and any other value lets the download
     * use any network.
     */
    private int onlyWifi;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    @Override
    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    @Override
    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getGameType() {
        return gameType;
    }

    @Override
    public void setGameType(String type) {
        this.gameType = type;
    }

    @Override
    public String getDowncnt() {
        return downcnt;
    }

    @Override
    public void setDowncnt(String cnt) {
        this.downcnt = cnt;
    }

    /**
     * 1 为仅在 wifi 下下载
     */
    public int getOnlyWifi() {
        return onlyWifi;
    }

    public void setOnlyWifi(int onlyWifi) {
        this.onlyWifi = onlyWifi;
    }
}
