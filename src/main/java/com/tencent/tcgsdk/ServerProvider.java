/*
 * Builds service URLs by calling methods of UrlPathDefine through a dynamic proxy, so each URL is
 * defined only by an annotation on an interface method. The proxy handler reads DefUrl or DefPath
 * from the called method, adds a scheme and fills the annotation's pattern with the call arguments
 * via String.format. DefPath URLs also insert sServerAddress, which the handler reads on every
 * call, so a later setServerHost affects later calls.
 */
package com.tencent.tcgsdk;

import com.tencent.tcgsdk.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 服务地址提供者
 */
public class ServerProvider {

    public static final String DEFAULT_SERVER_HOST = "cloud-gaming.myqcloud.com";
    public static final String TEST_SERVER_HOST = "test-cloud-gaming.myqcloud.com";
    private static String sServerAddress = DEFAULT_SERVER_HOST;

    public static final String SCHEME_HTTPS = "https://";

    /**
     * 服务地址定义
     */
    public interface UrlPathDefine {

        /**
         * 上报日志的地址
         */
        @DefUrl(address = "metrics.cloud-gaming.myqcloud.com/report_log_bulk", scheme = SCHEME_HTTPS)
        String reportLogs();

        @DefUrl(address = "metrics.cloud-gaming.myqcloud.com/report_metric_bulk", scheme = SCHEME_HTTPS)
        String reportBulkProxy();

        /**
         * The six arguments fill the six %s placeholders in order: server address before the port,
         * then token, stream id, ts, sig and uid, inserted as given with no URL encoding.
         */
        @DefUrl(address = "%s:7392/cloud_gaming/reconnect?token=%s&stream_id=%s&ts=%s&sig=%s&uid=%s", scheme = SCHEME_HTTPS)
        String reconnectUrl(String serverAddress, String accessToken, String streamId,
            String ts, String sign, String uid);
    }

    /**
     * 获取UrlProxy
     */
    public static UrlPathDefine get() {
        return sUrlAddressDefineProxy;
    }

    /**
     * 设置后台服务地址(url的基础)
     */
    public static void setServerHost(String host) {
        sServerAddress = host;
    }

    private static String getScheme(){
        return SCHEME_HTTPS;
    }


    /**
     * The proxy reads scheme, where an empty value falls back to getScheme(), and address, a
     * String.format pattern filled with the method's arguments.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DefUrl {
        String serverHost() default "";

        String scheme() default "";

        String address() default "";
    }

    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DefPath {
        String value() default "";
    }

    /**
     * Proxy.newProxyInstance needs a class loader that can see UrlPathDefine, so a null loader is
     * rejected at once with a RuntimeException.
     */
    private static UrlPathDefine createAddressDefineProxy() {
        ClassLoader cl = UrlPathDefine.class.getClassLoader();
        if (cl == null) {
            throw new RuntimeException("Cannot get getClassLoader for ServerProvider.");
        }
        Class<?>[] cs = new Class<?>[]{UrlPathDefine.class};
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object... args)
                throws IllegalAccessException, InvocationTargetException {
                Class<?> declaringClass = method.getDeclaringClass();
                // Object methods such as toString and hashCode are invoked on the handler itself
                // and skip URL building.
                if (declaringClass == Object.class) {
                    return method.invoke(this, args);
                }
                StringBuilder url = new StringBuilder();
                Annotation[] annotations = method.getAnnotations();
                // Each matching annotation appends its part, so a method with neither annotation
                // yields an empty string.
                for (Annotation annotation : annotations) {
                    if (annotation instanceof DefUrl) {
                        DefUrl defUrl = (DefUrl) annotation;
                        String scheme = defUrl.scheme();
                        if (StringUtil.isEmpty(scheme)) {
                            scheme = getScheme();
                        }
                        url.append(scheme);
                        // Parameterless methods pass null args, which String.format accepts when
                        // the pattern has no specifiers, as in both metrics addresses.
                        url.append(String.format(defUrl.address(), args));

                    } else if (annotation instanceof DefPath) {
                        url.append(getScheme());
                        url.append(sServerAddress);
                        url.append(String.format(((DefPath) annotation).value(), args));
                    }
                }
                return url.toString();
            }
        };
        return (UrlPathDefine) Proxy.newProxyInstance(cl, cs, handler);
    }

    /**
     * Built once during class initialization; an exception from createAddressDefineProxy surfaces
     * as an initialization error of ServerProvider.
     */
    private final static UrlPathDefine sUrlAddressDefineProxy = createAddressDefineProxy();

}
