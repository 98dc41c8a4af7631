/*
 * Tests the deserializer by round-tripping Clojure data written by the serializer, and checks how
 * it handles nil input, a wrong leading byte and a schema id the registry lacks.
 */
package melsarel.v2;

import static org.junit.jupiter.api.Assertions.*;

import clojure.java.api.Clojure;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.Test;

class AvroDeserializerTest extends RegistryTest {

    /**
     * Builds a new deserializer for each call, configured as a value deserializer (isKey false)
     * with the registry URL from the base class.
     */
    AvroDeserializer deserializer() {
        AvroDeserializer deserializer = new AvroDeserializer();
        deserializer.configure(configs, false);
        return deserializer;
    }

    @Test
    void readsBackWhatTheSerializerWrote() {
        // The same headers object goes to both serialize and deserialize, so any header the
        // serializer sets is visible when reading back.
        RecordHeaders headers = new RecordHeaders();
        String value = "(assoc " + ANN + " :age 42 :scores {\"x\" 1 \"y\" 2})";
        byte[] bytes = serializer(false).serialize("users", headers, clj("{:schema " + USER + " :value " + value + "}"));

        Object back = deserializer().deserialize("users", headers, bytes);
        // Clojure's = compares by value, so maps and vectors with equal contents pass even when
        // their Java classes differ; the failure message prints what came back.
        assertEquals(true, Clojure.var("clojure.core", "=").invoke(clj(value), back), back.toString());
    }

    @Test
    void deserializesNilToNil() {
        assertNull(deserializer().deserialize("users", null));
    }

    @Test
    void refusesAFirstByteOtherThanZero() {
        // A leading byte of 1 replaces the expected 0, so the frame is rejected before any id is
        // looked up.
        assertThrows(SerializationException.class, () -> deserializer().deserialize("users", new byte[] {1, 0, 0, 0, 1, 2}));
    }

    @Test
    void refusesAnIdTheRegistryDoesNotHold() {
        // Bytes 1 to 4 decode big-endian to id 127, which the registry started for this test has
        // never issued.
        SerializationException e = assertThrows(SerializationException.class,
                () -> deserializer().deserialize("users", new byte[] {0, 0, 0, 0x7f, 0, 2}));
        assertEquals("Schema not found", e.getMessage());
    }
}
