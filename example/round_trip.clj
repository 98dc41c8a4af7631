;; Sends two records through a Kafka broker with melsarel.v2.AvroSerializer for keys and values, then
;; reads them back with melsarel.v2.AvroDeserializer and prints them as Clojure data.
;; Usage: clojure.main example/round_trip.clj BOOTSTRAP-SERVERS SCHEMA-REGISTRY-URL
(import '(java.time Duration)
        '(org.apache.kafka.clients.consumer KafkaConsumer)
        '(org.apache.kafka.clients.producer KafkaProducer ProducerRecord))

(let [[servers registry] *command-line-args*
      user {:type "record" :name "User"
            :fields [{:name "name" :type "string"} {:name "age" :type ["null" "int"]}]}]
  (with-open [producer (KafkaProducer. {"bootstrap.servers" servers
                                        "key.serializer" "melsarel.v2.AvroSerializer"
                                        "value.serializer" "melsarel.v2.AvroSerializer"
                                        "schema.registry.url" registry})]
    (doseq [[k v] [["ann" {:name "Ann" :age 42}] ["bob" {:name "Bob" :age nil}]]]
      @(.send producer (ProducerRecord. "users" {:schema "string" :value k} {:schema user :value v}))))
  (with-open [consumer (KafkaConsumer. {"bootstrap.servers" servers
                                        "key.deserializer" "melsarel.v2.AvroDeserializer"
                                        "value.deserializer" "melsarel.v2.AvroDeserializer"
                                        "schema.registry.url" registry
                                        "group.id" "round-trip"
                                        "auto.offset.reset" "earliest"})]
    (.subscribe consumer ["users"])
    (loop [seen 0]
      (when (< seen 2)
        (let [records (.poll consumer (Duration/ofSeconds 1))]
          (doseq [r records] (prn (.key r) (.value r)))
          (recur (+ seen (.count records))))))))
