(ns kafka-avro-confluent.v2.deserializer
  "The hooks of melsarel.v2.AvroDeserializer: bytes framed for a Schema Registry to Clojure data."
  (:require [kafka-avro-confluent.v2.common :as common])
  (:import (java.nio ByteBuffer)
           (org.apache.avro Schema$Parser)
           (org.apache.avro.generic GenericDatumReader)
           (org.apache.avro.io DecoderFactory)
           (org.apache.kafka.common.errors SerializationException)))

(def -init common/init)
(def -configure common/configure)
(def -close common/close)

(defn- writer-schema
  "The schema that the registry holds under id, fetched once per instance."
  [this id]
  (common/cached this id
    #(.parse (Schema$Parser.) ^String (get (common/request this (str "/schemas/ids/" id) nil) "schema"))))

(defn -deserialize
  ([this topic data] (-deserialize this topic nil data))
  ([this _topic _headers ^bytes data]
   (when data
     (let [buffer (ByteBuffer/wrap data)]
       (when-not (zero? (.get buffer))
         (throw (SerializationException. "Unknown magic byte")))
       (let [schema (writer-schema this (.getInt buffer))
             decoder (.binaryDecoder (DecoderFactory/get) data 5 (- (alength data) 5) nil)]
         (common/->clj (.read (GenericDatumReader. schema) nil decoder)))))))
