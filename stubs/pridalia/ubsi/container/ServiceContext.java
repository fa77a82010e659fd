// UBSI框架的替身（stand-in）：容器为每个微服务提供的上下文，数据文件在数据目录下以服务名命名的目录中
package pridalia.ubsi.container;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Files;

import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Logger;

public class ServiceContext {

    final Object service;
    final File dir;
    final Logger logger;

    ServiceContext(String name, Object service) {
        this.service = service;
        this.dir = new File(System.getProperty("ubsi.data", "data"), name);
        this.logger = new Logger(name);
    }

    // 数据文件不存在时返回null
    public Object readDataFile(String name, Class cls, Type[] typeArgs) throws Exception {
        File file = new File(dir, name);
        return file.exists() ? Util.json2Type(Files.readString(file.toPath()), cls, typeArgs) : null;
    }

    public void saveDataFile(String name, Object data) throws Exception {
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(data));
    }

    public Logger getLogger() {
        return logger;
    }
}
