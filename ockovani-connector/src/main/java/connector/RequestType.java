/*
 * HTTP methods accepted as the sendJSON request type, parsed by exact name.
 */
package connector;

public enum RequestType {
    GET,
    POST,
    DELETE
}
