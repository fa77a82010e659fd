// UBSI框架的替身（stand-in）：日志，输出到标准错误
package pridalia.ubsi.consumer;

public class Logger {

    String name;

    public Logger(String name) {
        this.name = name;
    }

    public void error(String tips, Throwable e) {
        System.err.println("[ERROR] " + name + " " + tips + ": " + e);
    }
}
