/*
 * Completion callback of a table load: onSuccess when all tables are stored, onError with a
 * request's error message.
 */
package de.dallavo.buggyfit;

public interface TableHandlerCallback {
    void onSuccess();
    void onError(String message);
}
