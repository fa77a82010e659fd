// UBSI框架的替身（stand-in）：本服务用到的通用工具方法
package pridalia.ubsi.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;

public class Util {

    public static List toList(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    // 参数格式：key, value, key, value, ...
    public static Document toBson(Object... kv) {
        return new Document(toMap(kv));
    }

    public static Map toMap(Object... kv) {
        Map res = new LinkedHashMap();
        for (int i = 0; i + 1 < kv.length; i += 2)
            res.put(kv[i], kv[i + 1]);
        return res;
    }

    // 由字符串生成一个非负的整数ID
    public static int hash(String str) {
        return str.hashCode() & Integer.MAX_VALUE;
    }

    public static Object json2Type(String json, Class cls, Type[] typeArgs) {
        Type type = typeArgs == null || typeArgs.length == 0 ? cls : TypeToken.getParameterized(cls, typeArgs).getType();
        return new Gson().fromJson(json, type);
    }

    // 模糊匹配：head/tail表示是否匹配开头/结尾，都为false时表示包含
    public static Pattern fuzzyMatch(String text, boolean head, boolean tail, boolean ignoreCase) {
        String regex = (head ? "^" : "") + Pattern.quote(text) + (tail ? "$" : "");
        return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }
}
