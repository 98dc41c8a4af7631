/*
 * Base class for the serializer and deserializer tests. Loading the class loads the registry
 * script once. Before each test it starts an HTTP server on a port the OS picks, and it stops that
 * server after the test, so each test begins with a registry of its own. The clj helper evaluates
 * Clojure source, and USER and ANN give a schema and a value that matches it.
 */
package melsarel.v2;

import clojure.java.api.Clojure;
import clojure.lang.IFn;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts the stand-in registry in-process on a free port for each test, and evaluates Clojure. */
abstract class RegistryTest {

    /**
     * Schema as Clojure data covering a nested record, an enum, an array, a map and a nullable
     * union.
     */
    static final String USER = "{:type \"record\" :name \"User\" :fields ["
            + "{:name \"name\" :type \"string\"}"
            + "{:name \"address\" :type {:type \"record\" :name \"Address\" :fields [{:name \"city\" :type \"string\"}]}}"
            + "{:name \"kind\" :type {:type \"enum\" :name \"Kind\" :symbols [\"ADMIN\" \"GUEST\"]}}"
            + "{:name \"tags\" :type {:type \"array\" :items \"string\"}}"
            + "{:name \"scores\" :type {:type \"map\" :values \"int\"}}"
            + "{:name \"age\" :type [\"null\" \"int\"]}]}";

    /**
     * Value that fits USER: a keyword for the enum and nil for the null branch of age.
     */
    static final String ANN = "{:name \"Ann\" :address {:city \"Oslo\"} :kind :ADMIN :tags [\"a\" \"b\"]"
            + " :scores {\"x\" 1} :age nil}";

    HttpServer registry;
    Map<String, Object> configs;

    /**
     * Reads the string into forms and then evaluates it, so code can reach the loaded
     * schema-registry namespace, including its db atom.
     */
    static Object clj(String code) {
        return Clojure.var("clojure.core", "eval").invoke(Clojure.var("clojure.core", "read-string").invoke(code));
    }

    static {
        // The path is relative to the working directory the tests run in.
        Clojure.var("clojure.core", "load-file").invoke("stubs/schema_registry.clj");
    }

    @BeforeEach
    void startRegistry() {
        // Port 0 makes the OS choose a free port, and the actual port is read back from the server
        // address.
        registry = (HttpServer) ((IFn) Clojure.var("schema-registry", "start")).invoke(0);
        configs = Map.of("schema.registry.url", "http://localhost:" + registry.getAddress().getPort());
    }

    @AfterEach
    void stopRegistry() {
        registry.stop(0);
    }

    /**
     * isKey picks the key subject ("-key") over the value subject ("-value") at configure time.
     */
    AvroSerializer serializer(boolean isKey) {
        AvroSerializer serializer = new AvroSerializer();
        serializer.configure(configs, isKey);
        return serializer;
    }
}
