(ns kafka-avro-confluent.v2.serializer
  "The hooks of melsarel.v2.AvroSerializer: {:schema s :value v} to bytes framed for a Schema
  Registry."
  (:require [clojure.data.json :as json]
            [kafka-avro-confluent.v2.common :as common])
  (:import (java.io ByteArrayOutputStream DataOutputStream)
           (org.apache.avro Schema$Parser)
           (org.apache.avro.generic GenericDatumWriter)
           (org.apache.avro.io EncoderFactory)))

(def -init common/init)
(def -configure common/configure)
(def -close common/close)

(defn- registered
  "[id parsed-schema] of schema under the topic's subject, registered once per instance."
  [this topic schema]
  (common/cached this [topic schema]
    #(let [text (json/write-str schema)
           subject (str topic (if (:key? @(.state this)) "-key" "-value"))]
       [(get (common/request this (str "/subjects/" subject "/versions") {"schema" text}) "id")
        (.parse (Schema$Parser.) text)])))

(defn -serialize
  ([this topic data] (-serialize this topic nil data))
  ([this topic _headers data]
   (when data
     (let [[id schema] (registered this topic (:schema data))
           out (ByteArrayOutputStream.)
           encoder (.binaryEncoder (EncoderFactory/get) out nil)]
       (doto (DataOutputStream. out) (.writeByte 0) (.writeInt id))
       (.write (GenericDatumWriter. schema) (common/->avro schema (:value data)) encoder)
       (.flush encoder)
       (.toByteArray out)))))
