package com.zenralix.parallel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A message of the attestation protocol. On the wire a message is the UTF-8 JSON of its public
 * fields (fastjson; byte arrays as base64).
 */
public abstract class ProtoMessage {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static byte[] toByteArray(ProtoMessage message) {
        return JSON.toJSONString(message).getBytes(UTF_8);
    }

    /**
     * Reads the fields that data holds into message and returns it; IOException when data is no
     * message.
     */
    public static ProtoMessage mergeFrom(ProtoMessage message, byte[] data) throws IOException {
        try {
            DefaultJSONParser parser = new DefaultJSONParser(new String(data, UTF_8));
            parser.parseObject(message);
            parser.close();
            return message;
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
