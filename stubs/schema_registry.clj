;; Stand-in for the Schema Registry server, which no package registry here serves: the two calls that
;; the serializer and the deserializer make, on the JDK's HTTP server, and nothing more.
;; Start: java -cp <project classpath> clojure.main stubs/schema_registry.clj PORT
(ns schema-registry
  (:require [clojure.data.json :as json])
  (:import (com.sun.net.httpserver HttpExchange HttpHandler HttpServer)
           (java.net InetSocketAddress)))

;; :ids schema text -> id, :schemas id -> schema text, :subjects subject -> its versions' ids
(def db (atom {:ids {} :schemas {} :subjects {}}))

(defn- register [subject text]
  (let [{:keys [ids]} (swap! db (fn [{:keys [ids] :as state}]
                                  (let [id (get ids text (inc (count ids)))]
                                    (-> state (assoc-in [:ids text] id) (assoc-in [:schemas id] text)
                                        (update-in [:subjects subject] #(if (some #{id} %) % (conj (vec %) id)))))))]
    [200 {"id" (ids text)}]))

(defn- answer [^HttpExchange exchange]
  (let [path (.getPath (.getRequestURI exchange))
        post (re-matches #"/subjects/([^/]+)/versions" path)
        get-id (re-matches #"/schemas/ids/(\d+)" path)
        schema (some->> get-id second parse-long (get (:schemas @db)))
        [status body] (cond
                        (and post (= "POST" (.getRequestMethod exchange)))
                        (register (second post) (get (json/read-str (slurp (.getRequestBody exchange))) "schema"))
                        schema [200 {"schema" schema}]
                        get-id [404 {"error_code" 40403 "message" "Schema not found"}]
                        :else [404 {"error_code" 404 "message" "HTTP 404 Not Found"}])
        bytes (.getBytes (json/write-str body) "UTF-8")]
    (.add (.getResponseHeaders exchange) "Content-Type" "application/vnd.schemaregistry.v1+json")
    (.sendResponseHeaders exchange status (count bytes))
    (with-open [out (.getResponseBody exchange)] (.write out bytes))))

(defn start
  "Starts the stand-in on localhost:port (0 for a free port) and returns its HttpServer."
  [port]
  (doto (HttpServer/create (InetSocketAddress. "localhost" (int port)) 0)
    (.createContext "/" (reify HttpHandler (handle [_ exchange] (answer exchange))))
    (.start)))

(when-let [[port] *command-line-args*]
  (start (parse-long port))
  (println (str "Schema Registry stand-in listening on localhost:" port)))
