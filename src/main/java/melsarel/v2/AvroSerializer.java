/*
 * Connects Kafka's Serializer interface to functions in a Clojure namespace, so the Clojure code
 * encodes the producer's records into byte arrays. Class initialization interns the Vars and then
 * loads the namespace, and each call resolves its Var at call time and invokes it with this
 * instance first. The constructor's -init result provides the final state field. Missing equals,
 * toString, hashCode or clone functions fall back to Object, but missing close, configure or
 * serialize functions raise UnsupportedOperationException.
 */
package melsarel.v2;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Serializer;

public class AvroSerializer implements Serializer {

    /**
     * Interned ahead of the namespace load, these Vars may still be unbound if the namespace omits
     * a function, which is why each method tests isBound first.
     */
    private static final Var initVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-init");
    private static final Var equalsVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-equals");
    private static final Var toStringVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-toString");
    private static final Var hashCodeVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-hashCode");
    private static final Var cloneVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-clone");
    private static final Var closeVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-close");
    private static final Var configureVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-configure");
    private static final Var serializeVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-serialize");
    /**
     * These names encode parameter types, so each serialize overload can be given its own function
     * before the generic -serialize is used.
     */
    private static final Var serializeStringObjectVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-serialize-String-Object");
    private static final Var serializeStringHeadersObjectVar = Var.internPrivate("kafka-avro-confluent.v2.serializer", "-serialize-String-Headers-Object");

    /**
     * Taken from index 1 of the -init result and assigned once in the constructor.
     */
    public final Object state;

    static {
        try {
            // The namespace must load here, before any constructor runs, or the isBound checks
            // below would all fail.
            Util.loadWithClass("/kafka_avro_confluent/v2/serializer", AvroSerializer.class);
        } catch (Throwable t) {throw sneakyThrow(t);}
    }

    public AvroSerializer() {
        if (initVar.isBound()) {
            Object v = initVar.get();
            if (v != null) {
                Object iv = ((IFn) v).invoke();
                RT.nth(iv, 0);
                // For an -init result [x s], state becomes s.
                state = RT.nth(iv, 1);
            } else throw new UnsupportedOperationException("kafka-avro-confluent.v2.serializer/-init not defined");
        }
        else throw new UnsupportedOperationException("kafka-avro-confluent.v2.serializer/-init not defined");
    }

    @Override
    public boolean equals(Object other) {
        if (equalsVar.isBound()) {
            Object v = equalsVar.get();
            // The function's result is unboxed to boolean, so it must return a Boolean; a nil
            // return fails with a NullPointerException.
            if (v != null)
                return (boolean) ((IFn) v).invoke(this, other);
            else
                return super.equals(other);
        }
        else return super.equals(other);
    }

    @Override
    public String toString() {
        if (toStringVar.isBound()) {
            Object v = toStringVar.get();
            if (v != null)
                return (String) ((IFn) v).invoke(this);
            else
                return super.toString();
        }
        else return super.toString();
    }

    @Override
    public int hashCode() {
        if (hashCodeVar.isBound()) {
            Object v = hashCodeVar.get();
            // Any Number is accepted, and intValue truncates it to 32 bits.
            if (v != null)
                return ((Number) ((IFn) v).invoke(this)).intValue();
            else
                return super.hashCode();
        }
        else return super.hashCode();
    }

    @Override
    public Object clone() {
        if (cloneVar.isBound()) {
            Object v = cloneVar.get();
            if (v != null)
                return ((IFn) v).invoke(this);
            else
                try {
                    // Any checked exception from Object.clone is rethrown unchecked through
                    // sneakyThrow.
                    return super.clone();
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
        }
        else try {
            return super.clone();
        } catch (Throwable t) {throw sneakyThrow(t);}
    }

    @Override
    public void close() {
        if (closeVar.isBound()) {
            Object v = closeVar.get();
            // The close function is invoked with this instance only, and its return value is
            // discarded.
            if (v != null)
                ((IFn) v).invoke(this);
            else
                throw new UnsupportedOperationException("close (kafka-avro-confluent.v2.serializer/-close not defined?)");
        }
        else
            throw new UnsupportedOperationException("close (kafka-avro-confluent.v2.serializer/-close not defined?)");
    }

    @Override
    public void configure(Map configs, boolean isKey) {
        if (configureVar.isBound()) {
            Object v = configureVar.get();
            // This instance, the configuration map and the isKey flag are forwarded as received.
            if (v != null)
                ((IFn) v).invoke(this, configs, isKey);
            else
                throw new UnsupportedOperationException("configure (kafka-avro-confluent.v2.serializer/-configure not defined?)");
        }
        else
            throw new UnsupportedOperationException("configure (kafka-avro-confluent.v2.serializer/-configure not defined?)");
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        IFn fn;
        if (serializeStringObjectVar.isBound())
            fn = (IFn) serializeStringObjectVar.get();
        else
            fn = null;
        // With this fallback, a single -serialize function covers both overloads, so it must
        // accept three arguments here and four in the headers overload.
        if (fn == null)
            if (serializeVar.isBound())
                fn = (IFn) serializeVar.get();
            else
                fn = null;
        if (fn != null)
            return (byte[]) fn.invoke(this, topic, data);
        else
            throw new UnsupportedOperationException("serialize (kafka-avro-confluent.v2.serializer/-serialize not defined?)");
    }

    @Override
    public byte[] serialize(String topic, Headers headers, Object data) {
        IFn fn;
        if (serializeStringHeadersObjectVar.isBound())
            fn = (IFn) serializeStringHeadersObjectVar.get();
        else
            fn = null;
        if (fn == null)
            if (serializeVar.isBound())
                fn = (IFn) serializeVar.get();
            else
                fn = null;
        // As in the two-argument overload, the headers are simply forwarded, and the same byte[]
        // cast applies to the function's result.
        if (fn != null)
            return (byte[]) fn.invoke(this, topic, headers, data);
        else
            throw new UnsupportedOperationException("serialize (kafka-avro-confluent.v2.serializer/-serialize not defined?)");
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the original throwable is thrown unchanged, and
        // the declared RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
