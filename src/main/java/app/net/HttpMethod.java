/*
 * ServerRequest sends these names, through name(), as the request method strings.
 */
package app.net;

/**
 * The request methods the server calls use.
 */
public enum HttpMethod {
    GET, POST
}
