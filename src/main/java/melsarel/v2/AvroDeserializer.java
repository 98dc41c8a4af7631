/*
 * Connects Kafka's Deserializer interface to functions in a Clojure namespace, so the Clojure code
 * decodes the consumer's byte arrays. Class initialization interns the Vars and then loads the
 * namespace that binds them. Each Java method then looks up its Var at call time and passes this
 * instance first. The constructor takes the immutable state field from the -init result, so those
 * functions can read it back. Object methods fall back to Object's behavior when no function is
 * bound, while the lifecycle and decode methods throw UnsupportedOperationException.
 */
package melsarel.v2;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;

public class AvroDeserializer implements Deserializer {

    /**
     * These Vars are interned before the namespace loads, so each exists even if the namespace
     * never defines it; every caller therefore checks isBound and null before use.
     */
    private static final Var initVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-init");
    private static final Var equalsVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-equals");
    private static final Var toStringVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-toString");
    private static final Var hashCodeVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-hashCode");
    private static final Var cloneVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-clone");
    private static final Var closeVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-close");
    private static final Var configureVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-configure");
    private static final Var deserializeVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-deserialize");
    /**
     * The overload-specific Vars are tried first, and the shared -deserialize Var is the fallback
     * for both deserialize overloads.
     */
    private static final Var deserializeStringByteVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-deserialize-String-byte<>");
    private static final Var deserializeStringHeadersByteVar = Var.internPrivate("kafka-avro-confluent.v2.deserializer", "-deserialize-String-Headers-byte<>");

    /**
     * Holds the second element of the value returned by -init and is fixed for the life of the
     * instance.
     */
    public final Object state;

    static {
        try {
            // Loads the namespace resource through this class's loader, which binds the Vars
            // declared above; checked failures are rethrown unchecked because a static initializer
            // cannot declare them.
            Util.loadWithClass("/kafka_avro_confluent/v2/deserializer", AvroDeserializer.class);
        } catch (Throwable t) {throw sneakyThrow(t);}
    }

    public AvroDeserializer() {
        if (initVar.isBound()) {
            Object v = initVar.get();
            if (v != null) {
                Object iv = ((IFn) v).invoke();
                // -init must return an indexable pair; for a result [x s] the state becomes s.
                RT.nth(iv, 0);
                state = RT.nth(iv, 1);
            } else throw new UnsupportedOperationException("kafka-avro-confluent.v2.deserializer/-init not defined");
        }
        else throw new UnsupportedOperationException("kafka-avro-confluent.v2.deserializer/-init not defined");
    }

    @Override
    public boolean equals(Object other) {
        if (equalsVar.isBound()) {
            Object v = equalsVar.get();
            // A Var bound to nil counts as undefined, so identity-based Object.equals applies; a
            // non-nil function's result is unboxed to boolean, so a nil or non-Boolean result
            // throws at run time.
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
            // The result only has to be a Number, and intValue keeps its low 32 bits, so a long
            // such as 4294967297 becomes 1.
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
                    // Object.clone declares the checked CloneNotSupportedException, and
                    // sneakyThrow passes any such throwable on without a throws clause.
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
            // Unlike equals or toString, close has no inherited default, so a missing function is
            // an error rather than a no-op.
            if (v != null)
                ((IFn) v).invoke(this);
            else
                throw new UnsupportedOperationException("close (kafka-avro-confluent.v2.deserializer/-close not defined?)");
        }
        else
            throw new UnsupportedOperationException("close (kafka-avro-confluent.v2.deserializer/-close not defined?)");
    }

    @Override
    public void configure(Map configs, boolean isKey) {
        if (configureVar.isBound()) {
            Object v = configureVar.get();
            if (v != null)
                ((IFn) v).invoke(this, configs, isKey);
            else
                throw new UnsupportedOperationException("configure (kafka-avro-confluent.v2.deserializer/-configure not defined?)");
        }
        else
            throw new UnsupportedOperationException("configure (kafka-avro-confluent.v2.deserializer/-configure not defined?)");
    }

    @Override
    public Object deserialize(String topic, byte[] data) {
        IFn fn;
        if (deserializeStringByteVar.isBound())
            fn = (IFn) deserializeStringByteVar.get();
        else
            fn = null;
        // With this fallback, a single -deserialize function serves both overloads, so it must
        // accept three arguments here and four in the headers overload.
        if (fn == null)
            if (deserializeVar.isBound())
                fn = (IFn) deserializeVar.get();
            else
                fn = null;
        if (fn != null)
            return fn.invoke(this, topic, data);
        else
            throw new UnsupportedOperationException("deserialize (kafka-avro-confluent.v2.deserializer/-deserialize not defined?)");
    }

    @Override
    public Object deserialize(String topic, Headers headers, byte[] data) {
        IFn fn;
        if (deserializeStringHeadersByteVar.isBound())
            fn = (IFn) deserializeStringHeadersByteVar.get();
        else
            fn = null;
        if (fn == null)
            if (deserializeVar.isBound())
                fn = (IFn) deserializeVar.get();
            else
                fn = null;
        // The decoded value is returned without a cast, so whatever the function yields reaches
        // the consumer unchanged.
        if (fn != null)
            return fn.invoke(this, topic, headers, data);
        else
            throw new UnsupportedOperationException("deserialize (kafka-avro-confluent.v2.deserializer/-deserialize not defined?)");
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) and satisfy the
        // compiler's flow checks.
        throw (T) thrown;
    }

}
