/*
 * Checks the frame the serializer writes: a zero byte, a four-byte big-endian schema id, then the
 * Avro binary body. It also checks which subject the registry stores the id under, nil handling,
 * and that a second serialize still works once the registry is stopped.
 */
package melsarel.v2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;
import org.junit.jupiter.api.Test;

class AvroSerializerTest extends RegistryTest {

    @Test
    void serializesARecordFramedWithTheIdOfTheTopicsValueSubject() throws Exception {
        byte[] bytes = serializer(false).serialize("users", clj("{:schema " + USER + " :value " + ANN + "}"));

        // The frame is 1 byte plus 4 bytes of id, so the Avro body starts at offset 5.
        ByteBuffer frame = ByteBuffer.wrap(bytes);
        assertEquals(0, frame.get());
        int id = frame.getInt();
        // The "users-value" subject must hold a vector with exactly this one id, so the subject is
        // the topic name plus "-value".
        assertEquals(clj("[" + id + "]"), clj("(get-in @schema-registry/db [:subjects \"users-value\"])"));
        Schema schema = new Schema.Parser().parse((String) clj("(get-in @schema-registry/db [:schemas " + id + "])"));
        // Decodes only the bytes after the 5-byte header, using the schema text the registry
        // stored under that id.
        Object record = new GenericDatumReader<>(schema).read(null,
                DecoderFactory.get().binaryDecoder(bytes, 5, bytes.length - 5, null));
        // Keyword :ADMIN comes out as the enum symbol "ADMIN", and nil :age takes the null branch
        // of the union.
        assertEquals("{\"name\": \"Ann\", \"address\": {\"city\": \"Oslo\"}, \"kind\": \"ADMIN\", \"tags\": [\"a\", \"b\"],"
                + " \"scores\": {\"x\": 1}, \"age\": null}", record.toString());
    }

    @Test
    void registersKeysUnderTheTopicsKeySubject() {
        byte[] bytes = serializer(true).serialize("keys", clj("{:schema \"string\" :value \"k1\"}"));

        // Reads the id from the four bytes after the leading zero and expects it under "keys-key".
        assertEquals(clj("[" + ByteBuffer.wrap(bytes, 1, 4).getInt() + "]"),
                clj("(get-in @schema-registry/db [:subjects \"keys-key\"])"));
        // With isKey true nothing may be registered under the value subject.
        assertNull(clj("(get-in @schema-registry/db [:subjects \"keys-value\"])"));
    }

    @Test
    void serializesNilToNil() {
        assertNull(serializer(false).serialize("users", null));
    }

    @Test
    void registersTheSameSchemaOnce() {
        AvroSerializer serializer = serializer(false);
        Object data = clj("{:schema " + USER + " :value " + ANN + "}");
        byte[] first = serializer.serialize("users", data);
        // Once the registry is stopped, the second call can only give the same bytes if it needs
        // no new registration or lookup.
        registry.stop(0);

        assertArrayEquals(first, serializer.serialize("users", data));
    }
}
