package http;

// Dati della richiesta che accompagnano una risposta nel log (ResponseLogger)
public final class RequestData {
}
