/*
 * Keeps one shared manager that owns a fixed list of broadcast listeners and registers or
 * unregisters them all against a given Context in one call. The list is filled once in the private
 * constructor, and register and unRegister walk it in insertion order, battery listener first.
 */
package com.dorriria.appbox.receiver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 广播接收器管理类
 */

public class ReceiverManager {
    // 创建一个Receiver的引用集合,增加若干个不同的广播监听
    List<IReceiver> receiverList;

    public static ReceiverManager getInstance() {
        return ReceiverManager.SingletonHolder.instance;
    }

    /**
     * Holder-class idiom: the JVM builds the instance only when getInstance first reads this
     * class, and class initialization is thread-safe.
     */
    private static class SingletonHolder {
        private static ReceiverManager instance = new ReceiverManager();
    }

    private ReceiverManager() {
        // 初始化集合对象
        receiverList = new ArrayList<>();

        // 添加receiver对象到集合中
        receiverList.add(new BatteryBroadcastReceiver());
        receiverList.add(new AppInstallReceiver());

    }

    public void register(Context context){
        // 遍历集合内容，注册所有的广播监听
        for (IReceiver receiver: receiverList) {
            receiver.register(context);
        }
    }

    public void unRegister(Context context){
        // 遍历集合内容，反注册所有的广播监听
        for (IReceiver receiver: receiverList) {
            receiver.unRegister(context);
        }
    }

    /**
     * 接收器统一接口
     */
    public interface IReceiver{

        void register(Context context);

        void unRegister(Context context);
    }

}
