// UBSI框架的替身（stand-in）：微服务请求的发起者，请求由本进程中的容器替身处理
package pridalia.ubsi.consumer;

import pridalia.ubsi.container.Container;

public class Context {

    String service;
    Object[] entryAndParams;
    String host = null;     // null表示路由模式
    int port;

    // entryAndParams[0]是接口名字，其后是接口参数
    public static Context request(String service, Object... entryAndParams) {
        Context context = new Context();
        context.service = service;
        context.entryAndParams = entryAndParams;
        return context;
    }

    // 直连模式：只访问host#port的容器
    public Context direct(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    public Object call() throws Exception {
        if (host != null && !(Container.HOST.equals(host) && Container.PORT == port))
            throw new Exception("container <" + host + "#" + port + "> not found");
        return Container.call(service, entryAndParams);
    }
}
