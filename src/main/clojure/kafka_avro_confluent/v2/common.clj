(ns kafka-avro-confluent.v2.common
  "What the serializer and the deserializer share: their instance state, the Schema Registry's two
  calls, and the conversions between Clojure data and Avro's generic data."
  (:require [clojure.data.json :as json])
  (:import (java.net URI)
           (java.net.http HttpClient HttpRequest HttpRequest$BodyPublishers HttpResponse$BodyHandlers)
           (java.nio ByteBuffer)
           (java.util Collection Map)
           (org.apache.avro Schema Schema$Field Schema$Type)
           (org.apache.avro.generic GenericData$EnumSymbol GenericData$Fixed GenericData$Record
                                    GenericEnumSymbol GenericFixed GenericRecord)
           (org.apache.kafka.common.errors SerializationException)))

(defn init [] [[] (atom {})])

(defn configure [this configs key?]
  (swap! (.state this) assoc :url (get configs "schema.registry.url") :key? key?))

(defn close [this])

(defn cached
  "The value kept in this instance's state under k, made by (f) the first time."
  [this k f]
  (let [state (.state this)]
    (or (get-in @state [:cache k])
        (get-in (swap! state assoc-in [:cache k] (f)) [:cache k]))))

(def ^:private client (delay (HttpClient/newHttpClient)))

(defn request
  "Calls the registry at this instance's url plus path: a POST of body as JSON, or a GET when body
  is nil. Returns the parsed answer, or throws SerializationException with its message unless 200."
  [this path body]
  (let [builder (-> (HttpRequest/newBuilder (URI. (str (:url @(.state this)) path)))
                    (.header "Content-Type" "application/vnd.schemaregistry.v1+json"))
        req (if body (.POST builder (HttpRequest$BodyPublishers/ofString (json/write-str body))) builder)
        resp (.send @client (.build req) (HttpResponse$BodyHandlers/ofString))
        answer (json/read-str (.body resp))]
    (when-not (= 200 (.statusCode resp))
      (throw (SerializationException. (str (get answer "message")))))
    answer))

(defn ->avro
  "Clojure value v as Avro's generic data for schema s."
  [^Schema s v]
  (condp = (.getType s)
    Schema$Type/RECORD (let [r (GenericData$Record. s)]
                         (doseq [^Schema$Field f (.getFields s)]
                           (.put r (.pos f) (->avro (.schema f) (get v (keyword (.name f))))))
                         r)
    Schema$Type/ENUM (GenericData$EnumSymbol. s (name v))
    Schema$Type/ARRAY (mapv #(->avro (.getElementType s) %) v)
    Schema$Type/MAP (into {} (map (fn [[k x]] [(name k) (->avro (.getValueType s) x)])) v)
    Schema$Type/UNION (->avro (first (filter #(= (nil? v) (= Schema$Type/NULL (.getType ^Schema %)))
                                             (.getTypes s)))
                              v)
    Schema$Type/INT (int v)
    Schema$Type/LONG (long v)
    Schema$Type/FLOAT (float v)
    Schema$Type/DOUBLE (double v)
    Schema$Type/BYTES (ByteBuffer/wrap v)
    Schema$Type/FIXED (GenericData$Fixed. s v)
    v))

(defn ->clj
  "Avro's generic datum x as Clojure data."
  [x]
  (condp instance? x
    GenericRecord (into {} (for [^Schema$Field f (.getFields (.getSchema ^GenericRecord x))]
                             [(keyword (.name f)) (->clj (.get ^GenericRecord x (.pos f)))]))
    GenericEnumSymbol (keyword (str x))
    CharSequence (str x)
    Map (into {} (map (fn [[k v]] [(str k) (->clj v)])) x)
    Collection (mapv ->clj x)
    ByteBuffer (let [b (byte-array (.remaining ^ByteBuffer x))] (.get (.duplicate ^ByteBuffer x) b) b)
    GenericFixed (.bytes ^GenericFixed x)
    x))
