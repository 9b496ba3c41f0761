package com.ixdavo.v700;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Charset of a text file (CSV import): "UTF-8" when the bytes are UTF-8 (BOM or not), else "GBK". */
public class FileEncodingUtil {

    public static String getFileEncoding(String path) {
        try {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) return "UTF-16LE";
            if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) return "UTF-16BE";
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        } catch (Exception e) {
            return "UTF-8";
        }
    }
}
