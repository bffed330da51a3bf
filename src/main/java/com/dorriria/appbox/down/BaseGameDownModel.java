package com.dorriria.appbox.down;

 public interface BaseGameDownModel {
    String getGameName();//app name

    String getGameIcon();//icon

    String getUrl(); //downloadUrl  for   FileDownloader

    /**
     * This key identifies the apk task when listeners are added, removed or looked up by id.
     */
    String getGameId(); //for  TasksManager id - AKA -  apk uniquekey

    /**
     * The numeric id is distinct from getGameId and is the one used to query progress.
     */
    int getId();

    String getGameType();

    void setDowncnt(String cnt);

    void setId(int id);

    void setGameType(String type);

    void setUrl(String url);

    String getDowncnt();
}
