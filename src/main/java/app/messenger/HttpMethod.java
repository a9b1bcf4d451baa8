/*
 * Lists four HTTP request methods: GET, POST, PUT and DELETE.
 */
package app.messenger;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
