// UBSI框架的替身（stand-in）：XML格式的参数解码，格式如 <java><int>5</int></java>
package pridalia.ubsi.common;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class XmlCodec {

    public static Object decode(String xml) {
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            return decoder.readObject();
        }
    }
}
