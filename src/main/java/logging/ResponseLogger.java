package logging;

import common.HttpResponseData;

import http.RequestData;

// Testo di log di una risposta HTTP
public final class ResponseLogger {
    private final HttpResponseData response;
    private final boolean multiline;

    // request: the call's data, which the log does not show
    public ResponseLogger(RequestData request, HttpResponseData response, boolean multiline) {
        this.response = response;
        this.multiline = multiline;
    }

    public final String format() {
        String body = multiline ? response.body : response.body.replaceAll("\\s*\\n\\s*", " ").trim();
        return " [" + response.statusCode + "] " + body;
    }
}
