package common;

// Risposta di una chiamata HTTP: codice di stato e corpo
public final class HttpResponseData {
    public final int statusCode;
    public final String body;

    public HttpResponseData(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
