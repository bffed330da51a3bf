package com.dorriria.appbox;

import com.facebook.react.ReactActivity;

/**
 * 启动页：承载 React Native 界面
 */
public class MainActivity extends ReactActivity {

    /**
     * 返回在 JavaScript 中注册的主组件名称
     */
    @Override
    protected String getMainComponentName() {
        // Must equal the component name registered on the JavaScript side.
        return "appbox";
    }
}
